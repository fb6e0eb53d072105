package com.garralin.adf.dms.common.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.util.DigestUtils;

/**
 * String helpers: null-safe tests, splitting into converted lists, joining, trimming of a
 * leading or trailing text, MD5 digests and Base64 decoding.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmptyOrWhiteSpace(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    /** Compares two texts; null comes before any text. */
    public static int compare(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return str1 == null ? (str2 == null ? 0 : -1) : 1;
        }
        return str1.compareTo(str2);
    }

    /** Splits at each separator, skips empty items and converts the others. */
    public static <T> List<T> split(String str, String separator, Function<String, T> converter) {
        List<T> list = new ArrayList<>();
        if (isEmpty(str)) {
            return list;
        }
        int start = 0;
        while (start <= str.length()) {
            int end = str.indexOf(separator, start);
            if (end < 0) {
                end = str.length();
            }
            String item = str.substring(start, end);
            if (!item.isEmpty()) {
                list.add(converter.apply(item));
            }
            start = end + separator.length();
        }
        return list;
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /** Removes the text from the start, as often as it stands there. */
    public static String trimStart(String str, String trimStr) {
        if (isEmpty(str) || isEmpty(trimStr)) {
            return str;
        }
        while (str.startsWith(trimStr)) {
            str = str.substring(trimStr.length());
        }
        return str;
    }

    /** Removes the text from the end, as often as it stands there. */
    public static String trimEnd(String str, String trimStr) {
        if (isEmpty(str) || isEmpty(trimStr)) {
            return str;
        }
        while (str.endsWith(trimStr)) {
            str = str.substring(0, str.length() - trimStr.length());
        }
        return str;
    }

    public static String trim(String str, String trimStr) {
        return trimEnd(trimStart(str, trimStr), trimStr);
    }

    /** MD5 digest of the UTF-8 text as 32 lower-case hex digits. */
    public static String MD5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes Base64 text to a UTF-8 string; null stays null. */
    public static String base64Decode(String str) {
        return str == null ? null : new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
    }
}
