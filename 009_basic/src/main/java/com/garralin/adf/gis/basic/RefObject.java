package com.garralin.adf.gis.basic;

/**
 * A value holder that a method fills in for its caller (an out parameter).
 */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
