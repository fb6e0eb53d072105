/*
 * Gives static code access to Spring property values. Spring calls setEnvironment when it creates
 * this configuration bean, the Environment is kept in a static field, and each static getter reads
 * from it. Until that call, every getter returns its default, or null for the one-argument
 * getProperty. The typed getters also fall back to the default when the key is missing or its text
 * does not parse.
 */
package com.garralin.adf.dms.common.web;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class EnvironmentConfig implements EnvironmentAware {

    /**
     * Shared by all callers through the static getters; it holds whichever Environment was set
     * most recently.
     */
    private static Environment environment;

    @Override
    public void setEnvironment(Environment env) {
        environment = env;
    }

    public static String getProperty(String key){
        return environment == null ? null : environment.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return environment == null ? defaultValue : environment.getProperty(key, defaultValue);
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        if(environment == null){
            return defaultValue;
        }
        // A missing key gives null, which Integer.valueOf rejects with NumberFormatException, so
        // it lands in the catch and returns the default, as does text like "12a".
        String val = environment.getProperty(key);
        try {
            return Integer.valueOf(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        if(environment == null){
            return defaultValue;
        }
        String val = environment.getProperty(key);
        // Boolean.valueOf(null) yields false rather than throwing, so a missing key is handled here
        if(val == null){
            return defaultValue;
        }
        try {
            return Boolean.valueOf(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static Float getFloat(String key, Float defaultValue) {
        if(environment == null){
            return defaultValue;
        }
        // Float.valueOf throws NullPointerException for a missing key and NumberFormatException
        // for text like "abc"; both are caught and give the default.
        String val = environment.getProperty(key);
        try {
            return Float.valueOf(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static Double getDouble(String key, Double defaultValue) {
        if(environment == null){
            return defaultValue;
        }
        // Same fallback as getFloat: a missing key or unparsable text returns the default.
        String val = environment.getProperty(key);
        try {
            return Double.valueOf(val);
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
