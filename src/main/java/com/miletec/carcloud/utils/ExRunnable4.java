/*
 * Holds four values set once in the constructor for a subclass's run() to read back through
 * getParam to getParam4; each getter returns exactly what was passed, null included.
 */
package com.miletec.carcloud.utils;

/**
 * Runnable that carries four values bound at construction.
 */
public abstract class ExRunnable4<T1, T2, T3, T4> implements Runnable {
	private T1 _param;
	private T2 _param2;
	private T3 _param3;
	private T4 _param4;

	public ExRunnable4(T1 param, T2 param2, T3 param3, T4 param4) {
		_param = param;
		_param2 = param2;
		_param3 = param3;
		_param4 = param4;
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

	public T4 getParam4() {
		return _param4;
	}
}
