/*
 * Immutable outcome that carries a typed payload. ok(data) marks success with no message, and
 * error(message) marks failure with null data; the private constructor leaves these two factories
 * as the only way to build one.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.io.Serializable;

import lombok.Getter;

/**
 * 带数据的操作结果：成功及其数据，或失败及其原因
 */
@Getter
public class ResponseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String errorMessage;

    private final T data;

    private ResponseResult(boolean success, String errorMessage, T data) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    /**
     * Success does not depend on data, so ok(null) is still a success.
     */
    public static <T> ResponseResult<T> ok(T data) {
        return new ResponseResult<>(true, null, data);
    }

    public static <T> ResponseResult<T> error(String errorMessage) {
        return new ResponseResult<>(false, errorMessage, null);
    }
}
