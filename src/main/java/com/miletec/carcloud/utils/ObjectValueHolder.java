/*
 * Mutable holder for one Object reference, null unless given to the constructor or to set().
 */
package com.miletec.carcloud.utils;

public class ObjectValueHolder
{
    private Object _value = null;

    public ObjectValueHolder( Object v )
    { _value = v; }

    public ObjectValueHolder()
    { _value = null; }

    public void set( Object v )
    { _value = v; }

    public Object value()
    { return _value; }
}
