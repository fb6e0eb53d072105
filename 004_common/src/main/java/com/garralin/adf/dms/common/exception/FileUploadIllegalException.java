/*
 * Runtime exception for a rejected file upload, optionally carrying the offending file's name
 * alongside the message.
 */
package com.garralin.adf.dms.common.exception;

public class FileUploadIllegalException extends RuntimeException {

    private String fileName;

    public FileUploadIllegalException(String fileName, String message) {
        super(message);
        this.fileName = fileName;
    }

    /**
     * With this constructor the file name stays null.
     */
    public FileUploadIllegalException(String msg) {
        super(msg);
    }

    public String getFileName() {
        return fileName;
    }
}
