/*
 * Sorts 40 RecordingsItems whose stamps take only three values, and checks that the comparator
 * puts newer stamps first with ties kept together.
 */
package eu.renmetra.prorecord.activities.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingsListComparatorTest {

    @Test
    public void sortsNewestFirstWhenManyRecordingsShareAStamp() {
        // Files copied into the folder together share their stamps; a stamp that cannot be read is 0.
        List<RecordingsItem> items = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            RecordingsItem item = new RecordingsItem("content://recording" + i);
            // i % 3 * 1000 cycles through 0, 1000 and 2000, so 0 appears 14 times and each other
            // stamp 13 times.
            item.setDateStamp(i % 3 * 1000L);
            items.add(item);
        }

        Collections.sort(items, new RecordingsListComparator());

        for (int i = 1; i < items.size(); i++) {
            assertTrue(items.get(i - 1).getDateStamp() >= items.get(i).getDateStamp());
        }
        assertEquals(2000L, items.get(0).getDateStamp());
        assertEquals(0L, items.get(39).getDateStamp());
    }
}
