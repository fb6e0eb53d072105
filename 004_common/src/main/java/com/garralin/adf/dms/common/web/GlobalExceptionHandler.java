/*
 * Turns exceptions thrown from controllers into JSON Response bodies, logging each one first.
 * Spring picks the handler whose declared exception type is closest to the thrown one, so the
 * catch-all Exception handler only sees what the specific handlers do not match. Handlers
 * returning a plain Response set no HTTP status and carry code 500 only in the body. Handlers
 * returning ResponseEntity set both the HTTP status and the body code.
 */
package com.garralin.adf.dms.common.web;

import com.garralin.adf.dms.common.exception.FileUploadIllegalException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * 全局异常处理
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log= LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(value= SQLException.class)
    @ResponseBody
    public Response exceptionHandler(SQLException e){
        log.error("SQL异常:",e);
        // Returns the SQL error text as the body message, with body code 500.
        return Response.error(e.getMessage());
    }

    @ExceptionHandler(value= NullPointerException.class)
    @ResponseBody
    public Response exceptionHandler(NullPointerException e){
        log.error("空指针异常:",e);
        // Replies with a fixed text instead of the exception message, which may be null for a
        // NullPointerException.
        return Response.error("NullPointer");
    }

    @ExceptionHandler(value = MaxUploadSizeExceededException.class)
    @ResponseBody
    public ResponseEntity<Response> exceptionHandler(MaxUploadSizeExceededException e) throws IOException {
        log.error("上传文件超过最大文件大小限制",e);
        // Replies 413 in both the HTTP status and the body code, with the message of the
        // size-limit exception.
        return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(
                Response.error(HttpStatus.PAYLOAD_TOO_LARGE.value(),e.getMessage()));
    }

    @ExceptionHandler(value = FileUploadIllegalException.class)
    @ResponseBody
    public ResponseEntity<Response> exceptionHandler(FileUploadIllegalException e){
        // When the file name is null, the log message is empty; the reply text wraps the name in
        // brackets, e.g. name "a.exe" and message "blocked" give "[a.exe]blocked".
        log.error((e.getFileName()==null?"":e.getFileName()+"文件不允许上传"),e);
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(
                Response.error(HttpStatus.FORBIDDEN.value(),String.format("[%s]%s",e.getFileName(),e.getMessage())));
    }

    @ExceptionHandler(value = HttpStatusCodeException.class)
    @ResponseBody
    public ResponseEntity<Response> exceptionHandler(HttpStatusCodeException e){
        log.error("异常:",e);
        // Passes on the status code and status text of the failed HTTP call, so a 404 from the
        // remote side reaches the client as a 404.
        return ResponseEntity.status(e.getStatusCode()).body(
                Response.error(e.getStatusCode().value(),e.getStatusText()));
    }

    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Response exceptionHandler(Exception e){
        // Checked first so that an SQL error wrapped one level deep is answered with the SQL
        // message. This includes one inside an UndeclaredThrowableException, whose cause is the
        // exception it wraps.
        if (e.getCause() instanceof SQLException) {
            log.error("SQL异常:", e);
            SQLException sqlException = (SQLException) e.getCause();
            return Response.error(sqlException.getMessage());
        }
        // Proxies wrap undeclared checked exceptions in this type, so the wrapped exception's
        // message is returned instead of the wrapper's.
        if (e instanceof UndeclaredThrowableException) {
            UndeclaredThrowableException undeclaredThrowableException = (UndeclaredThrowableException) e;
            log.error("异常:", undeclaredThrowableException);
            return Response.error(undeclaredThrowableException.getUndeclaredThrowable().getMessage());
        }
        log.error("异常:",e);
        return Response.error(e.getMessage());
    }
}
