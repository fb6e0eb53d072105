/*
 * Integer event codes for log records: system log, user login, logout.
 */
package com.garralin.adf.dms.config.dto.syslog;

public class LogEventIdConstants {
    public final static int Event_SysLog      = 1;

    public final static int Event_UserLogin     = 10;
    public final static int Event_UserLogout    = 11;
}
