/*
 * A mutable boolean holder, false unless constructed with another value, read with value() and
 * changed with set().
 */
package com.miletec.carcloud.utils;

public class BooleanValueHolder {
    private boolean _value;
    
    public BooleanValueHolder(boolean init) {
        _value = init;
    }

    public BooleanValueHolder() {
        _value = false;
    }
    
    public void set(boolean value) {
        _value = value;
    }
    
    public boolean value() {
        return _value;
    }
};
