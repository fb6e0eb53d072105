/*
 * Marks a method whose uploaded file arguments are checked against allowed extensions, given as
 * suffixes or as configured file types; leaving both empty allows a default set of types.
 */
package com.garralin.adf.dms.api.action.check;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.METHOD)
public @interface UploadFileCheck {
    /**
     * 支持的后缀名
     */
    String[] supportedSuffixes() default {};

    /**
     * 支持的文件类型
     */
    UploadFileType[] supportedFileTypes() default {};

    String message() default "不支持的文件格式";
}
