package com.miletec.carcloud.utils;

/**
 * Runnable that carries two values bound at construction.
 */
public abstract class ExRunnable2<T1, T2> implements Runnable {
	private T1 _param;
	private T2 _param2;

	public ExRunnable2(T1 param, T2 param2) {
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
