/*
 * Holds three values set once in the constructor for a subclass's run() to read back; each getter
 * returns exactly what was passed, null included.
 */
package com.miletec.carcloud.utils;

/**
 * Runnable that carries three values bound at construction.
 */
public abstract class ExRunnable3<T1, T2, T3> implements Runnable {
	private T1 _param;
	private T2 _param2;
	private T3 _param3;

	public ExRunnable3(T1 param, T2 param2, T3 param3) {
		_param = param;
		_param2 = param2;
		_param3 = param3;
	}

	public T1 getParam() {
		return _param;
	}

	public T2 getParam2() {
		return _param2;
	}

	public T3 getParam3() {
		return _param3;
	}
}
