/*
 * Formats dates with a caller-given pattern, and renders the gap between two dates as a short
 * Chinese duration string.
 */
package com.garralin.adf.dms.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {
    public static String dateString(String pattern) {
        return dateString(new Date(),pattern);
    }

    public static String dateString(Date date, String pattern) {
        // A new SimpleDateFormat is made per call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getTimeIntervalStr(Date startTime, Date endTime){
        String strCostTime;
        // When endTime is before startTime the gap is negative, and every such case falls through
        // to the 0.1秒 branch below.
        long costMillSeconds = endTime.getTime() - startTime.getTime();
        long hours = costMillSeconds / (1000*60*60);
        long hourResult = costMillSeconds % (1000*60*60);
        long minutes = hourResult / (1000*60);
        long minuteResult = hourResult % (1000*60);
        long seconds = minuteResult / 1000;
        long secondResult = minuteResult % 1000;
        long milliSecond = secondResult;

        // Example: 3,725,400 ms splits into 1 hour, 2 minutes and 5 seconds, printed as 1小时2分5秒.
        // Milliseconds are dropped once the gap reaches a minute.
        if (hours > 0) {
            strCostTime = hours + "小时" + minutes + "分" + seconds + "秒";
        } else if (minutes > 0) {
            strCostTime = minutes + "分" + seconds + "秒";
        } else {
            double dTemp = (double)milliSecond/1000;
            // Under a minute the seconds keep two decimals, so 1,234 ms prints 1.23. Anything
            // below 100 ms is raised to 0.1秒.
            if (seconds + dTemp < 0.1) {
                strCostTime = "0.1秒";
            } else {
                strCostTime = String.format("%.2f\u79D2", seconds + dTemp);
            }
        }
        return strCostTime;
    }
}
