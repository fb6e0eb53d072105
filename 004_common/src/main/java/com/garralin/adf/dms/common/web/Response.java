/*
 * Uniform JSON reply holding a numeric code, an ok or error status string, an optional message and
 * optional data. The three-argument constructor derives status from the code. The static ok and
 * error factories build replies through it, and error then sets the status to error explicitly.
 * Null message and data are left out of the JSON.
 */
package com.garralin.adf.dms.common.web;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

/**
 * 基础响应体
 */
public class Response<T> {

    public static final Integer C200 = 200;
    public static final Integer C204 = 204;
    public static final Integer C300 = 300;
    public static final Integer C400 = 400;
    public static final Integer C401 = 401;
    public static final Integer C404 = 404;
    public static final Integer C500 = 500;
    public static final Integer C501 = 501;
    public static final Integer C502 = 502;
    public static final String RESPONSE_OK = "ok";
    public static final String RESPONSE_ERROR = "error";

    /**
     * 状态码
     */
    @ApiModelProperty(value = "状态码", example = "200")
    protected int code;

    /**
     * 响应成功标志
     */
    @ApiModelProperty(value = "状态信息（ok表示成功,error表示错误）", example = "ok")
    protected String status=RESPONSE_OK;

    /**
     * 消息
     */
    @ApiModelProperty(value = "错误信息")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected String message;

    /**
     * 数据
     */
    @ApiModelProperty(value = "请求结果数据")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected T data;

    /**
     * Code 200 with an empty message; status keeps its field default ok.
     */
    public Response() {
        this(C200);
    }

    public Response(int code) {
        this(code, "");
    }

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Response(T data) {
        this(C200, "", data);
    }

    public Response(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
        // Only 200 and 204 count as success; any other code, e.g. 201 or 404, sets status to
        // error.
        if (code == C200 || code == C204) {
            this.status = RESPONSE_OK;
        } else {
            this.status = RESPONSE_ERROR;
        }
    }

    public static <T> Response<T> ok(T data) {
        // Passes a null message, so unlike new Response(data), which sets an empty message, the
        // JSON has no message field.
        return new Response<T>(C200, null, data);
    }

    public static Response ok() {
        return new Response<>(C200, null, null);
    }

    public static <T> Response<T> error(String msg) {

        // Every message-only error uses code 500, for which the constructor already chooses error
        // status.
        Response<T> response = new Response<T>(C500, msg, null);
        response.setStatus("error");
        return response;
    }

    public static <T> Response<T> error(int code, String msg) {

        Response<T> response = new Response<T>(code, msg, null);
        // Forces error status even when the caller passes 200 or 204, e.g. error(200, "x") still
        // reports error.
        response.setStatus("error");
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
