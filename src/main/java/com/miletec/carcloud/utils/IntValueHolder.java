package com.miletec.carcloud.utils;

/**
 * Mutable holder for one int, without synchronisation.
 */
public class IntValueHolder {
	private int _value;

	public IntValueHolder(int init) {
		_value = init;
	}

	public void set(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}
}
