/*
 * Holds the demo rules for one feature. A demo type picks time-limited, use-limited or none. Time
 * demos derive endTime whenever the start time is set and expire once the current time reaches it.
 * Use demos expire once currentUses reaches maxUses. The owning FeaturesOption asks isDemoExpired
 * and isFirstTimeDemo when deciding a status.
 */
package eu.renmetra.prorecord.core.features;

import java.util.Calendar;

public class FeaturesDemoModeOptions{
    public static final int DEMO_TYPE_NONE = 0;
    public static final int DEMO_TYPE_TIME = 1;
    public static final int DEMO_TYPE_USES = 2;

    protected int demoType;
    /**
     * A value of 0 means the demo has not started yet; isFirstTimeDemo and isTimeExpired both
     * depend on that.
     */
    protected long startTime;
    protected long endTime;
    protected int maxUses;
    protected int currentUses;
    protected int initialTimeInDays;

    public int getInitialTimeInDays() {
        return initialTimeInDays;
    }

    public void setInitialTimeInDays(int initialTimeInDays) {
        this.initialTimeInDays = initialTimeInDays;
    }

    public int getDemoType() {
        return demoType;
    }

    public void setDemoType(int demoType) {
        this.demoType = demoType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * For the time type this also recomputes endTime from the new start, so demoType must be set
     * before this is called. For other types endTime is left untouched.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;

        if (1 == getDemoType()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);

            cal.add(Calendar.HOUR, getInitialTimeInDays());

            this.endTime = cal.getTimeInMillis();
        }
    }

    public long getEndTime() {
        return endTime;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(int maxUses) {
        this.maxUses = maxUses;
    }

    public int getCurrentUses() {
        return currentUses;
    }

    public void setCurrentUses(int currentUses) {
        this.currentUses = currentUses;
    }

    /**
     * Only the time type can expire here. An unstarted demo (start 0) is never expired; a started
     * one expires once the current time is at or past endTime.
     */
    public boolean isTimeExpired() {
        long currentTime = System.currentTimeMillis();
        boolean toRet = false;

        if (1 == getDemoType()) {
            if (getStartTime() == 0) {
                toRet = false;
            }
            else if (getEndTime() <= currentTime) {
                toRet = true;
            }
            else {
                toRet = false;
            }
        }

        return toRet;
    }

    /**
     * This is true only for a time demo whose start is still 0; setStatus then stamps the start
     * time.
     */
    public boolean isFirstTimeDemo() {
        boolean toRet = false;

        if (1 == getDemoType() && getStartTime() == 0) {
            toRet = true;
        }

        return toRet;
    }

    /**
     * Only the uses type can expire here. With maxUses 3 and currentUses 3 this returns true, so
     * reaching the limit is enough. With maxUses left at 0, any count expires it.
     */
    public boolean areUsesExpired() {
        boolean toRet = false;

        if (2 == getDemoType()) {
            if (getMaxUses() <= getCurrentUses()) {
                toRet = true;
            }
            else {
                toRet = false;
            }
        }

        return toRet;
    }

    public boolean isDemoExpired() {
        return isTimeExpired() || areUsesExpired();
    }

    /**
     * This only counts up; nothing here checks the count against maxUses.
     */
    public void addUse() {
        currentUses++;
    }

    /**
     * Unknown demo types give null, which toString prints as "null".
     */
    protected String demoTypeToString() {
        String val = null;

        switch (demoType) {
            case FeaturesDemoModeOptions.DEMO_TYPE_NONE:
                val = "NONE (FREE)";
                break;

            case FeaturesDemoModeOptions.DEMO_TYPE_TIME:
                val = "TIME";
                break;

            case FeaturesDemoModeOptions.DEMO_TYPE_USES:
                val = "USES";
                break;

            default:
                break;
        }

        return val;
    }

    @Override
    public String toString() {
        return "FeaturesDemoModeOptions{" +
                "demoType=" + demoTypeToString() +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", maxUses=" + maxUses +
                ", currentUses=" + currentUses +
                ", initialTimeInDays=" + initialTimeInDays +
                '}';
    }
}
