package com.miletec.carcloud.utils;

/**
 * Runnable that carries one value bound at construction, read back with getParam().
 */
public abstract class ExRunnable<T> implements Runnable {
	private T _param;

	public ExRunnable(T param) {
		_param = param;
	}

	public T getParam() {
		return _param;
	}
}
