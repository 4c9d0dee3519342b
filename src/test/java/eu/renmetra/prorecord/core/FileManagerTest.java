/*
 * Checks the list's text for file sizes and durations. Sizes step by 1024 with up to two decimals,
 * and durations are minutes and seconds cut down from milliseconds.
 */
package eu.renmetra.prorecord.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class FileManagerTest {

    @Test
    public void sizesAndDurationsReadAsTheListShowsThem() {
        Locale locale = Locale.getDefault();
        // The default locale is forced to US so the decimal mark is a dot, and the finally block
        // restores it.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("0", FileManager.readableFileSize(0));
            assertEquals("44 B", FileManager.readableFileSize(44));
            assertEquals("1.5 kB", FileManager.readableFileSize(1536));
            // 176444 / 1024 = 172.308..., which shows as 172.31.
            assertEquals("172.31 kB", FileManager.readableFileSize(176444));
            assertEquals("1 MB", FileManager.readableFileSize(1024 * 1024));
            assertEquals("2 GB", FileManager.readableFileSize(2L * 1024 * 1024 * 1024));
        } finally {
            Locale.setDefault(locale);
        }
        // Partial seconds are dropped: 999 ms is 0:00.
        assertEquals("0:00", FileManager.readableDuration(999));
        assertEquals("0:59", FileManager.readableDuration(59_999));
        assertEquals("1:05", FileManager.readableDuration(65_000));
        // 3,725,000 ms is 3725 s, or 62 min 5 s; minutes are not carried into hours.
        assertEquals("62:05", FileManager.readableDuration(3_725_000));
    }
}
