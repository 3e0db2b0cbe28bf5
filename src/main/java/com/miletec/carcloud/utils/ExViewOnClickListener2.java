package com.miletec.carcloud.utils;

import android.view.View;

/**
 * Click listener that carries two values bound at construction.
 */
public abstract class ExViewOnClickListener2<T1, T2> implements View.OnClickListener {
	private T1 _param;
	private T2 _param2;

	public ExViewOnClickListener2(T1 param, T2 param2) {
		_param = param;
		_param2 = param2;
	}

	public T1 getParam() {
		return _param;
	}

	public T2 getParam2() {
		return _param2;
	}
}
