/*
 * Static helpers that turn times, timestamps, string arrays, byte counts and durations into
 * display text.
 */
package eu.renmetra.prorecord.core;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TextFormatterHelper {
    public static String formatTimeString(int hourOfDay, int minute) {
        String toRet;
        // Pads single digits with a leading zero: 7 and 5 give "07:05".
        toRet = (hourOfDay > 9) ? Integer.toString(hourOfDay) : "0" + Integer.toString(hourOfDay);
        toRet += ":";
        toRet += (minute > 9) ? Integer.toString(minute) : "0" + Integer.toString(minute);
        return toRet;
    }

    public static String timestampToString(long timestamp) {
        // Uses the default locale for day and month names and the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss");
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return formatter.format(cal.getTime());
    }

    public static String arrayToString(String[] arr) {
        String toRet = "";
        for(int i = 0; i < arr.length; i++) {
            // ["a", "b"] gives "[a][b]"; an empty array gives "".
            toRet = toRet + "[" + arr[i] + "]";
        }
        return toRet;
    }

    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The power of 1024 picks the unit. For 1536 the log ratio is about 1.06, truncated to 1,
        // so it shows 1536/1024 as "1.5 kB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String readableDuration(long duration) {
        String time;
        // The long division runs before the rounding, so milliseconds are truncated. 3,725,900 ms
        // becomes 3725 s, which gives h 1, m 2, s 5 and "1:02:05"; 65,000 ms gives "01:05".
        long sec = Math.round(duration / 1000);
        long s = sec % 60;
        long m = (sec / 60) % 60;
        long h = (sec / (60 * 60));
        if(h > 0) {
            time = String.format("%d:%02d:%02d", h, m, s);
        } else {
            time = String.format("%02d:%02d", m, s);
        }
        return time;
    }
}
