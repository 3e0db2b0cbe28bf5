package com.miletec.carcloud.utils;

import android.view.View;

/**
 * Click listener that carries one value bound at construction.
 */
public abstract class ExViewOnClickListener<T> implements View.OnClickListener {
	private T _param;

	public ExViewOnClickListener(T param) {
		_param = param;
	}

	public T getParam() {
		return _param;
	}
}
