package com.miletec.carcloud.utils;

import android.content.DialogInterface;

/**
 * Dialog button listener that carries one value bound at construction.
 */
public abstract class ExDialogOnClickListener<T> implements DialogInterface.OnClickListener {
	private T _param;

	public ExDialogOnClickListener(T param) {
		_param = param;
	}

	public T getParam() {
		return _param;
	}
}
