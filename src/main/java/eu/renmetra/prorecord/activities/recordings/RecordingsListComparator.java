/*
 * Sorts recordings by date stamp in descending order, so the largest stamp comes first.
 */
package eu.renmetra.prorecord.activities.recordings;

import java.util.Comparator;

public class RecordingsListComparator implements Comparator<RecordingsItem> {

    public int compare(RecordingsItem o1, RecordingsItem o2) {
        return Long.compare(o2.getDateStamp(), o1.getDateStamp());
    }
}
