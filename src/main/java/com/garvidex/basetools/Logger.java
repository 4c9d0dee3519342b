/*
 * Gates debug output behind one process-wide switch. While the level equals LEVEL_ON, log writes
 * to Android's debug log and puts the stored package name in brackets before each message.
 */
package com.garvidex.basetools;

import android.util.Log;

public class Logger {

    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_ON = 1;

    private static String packageName;
    /**
     * Starts at 0, the same value as LEVEL_OFF, so log prints nothing until setLevel(LEVEL_ON) is
     * called.
     */
    private static int level = 0;

    public static void setPackageName(String packageName) {
        Logger.packageName = packageName;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    public static void log(String tag, String message) {
        if (level == LEVEL_ON) {
            Log.d(tag, "[" + packageName + "] " + message);
        }
    }
}
