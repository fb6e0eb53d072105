/*
 * Immutable outcome of an operation with no payload. ok() gives success with a null message, and
 * error() gives failure with the given message; the constructor is private, so these two factories
 * are the only way to build one.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.io.Serializable;

import lombok.Getter;

/**
 * 操作结果：成功，或失败及其原因
 */
@Getter
public class CallResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String errorMessage;

    private CallResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static CallResult ok() {
        return new CallResult(true, null);
    }

    public static CallResult error(String errorMessage) {
        return new CallResult(false, errorMessage);
    }
}
