package eu.renmetra.prorecord;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media metadata reader, for WAV files: the duration comes from the header; any other
 * file is refused, as the device refuses what it cannot read.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowWavMetadataRetriever {
    private long durationMs;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        durationMs = Host.durationMs(uri.toString());
    }

    @Implementation
    protected void setDataSource(String path) {
        durationMs = Host.durationMs(path);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? Long.toString(durationMs) : null;
    }

    @Implementation
    protected void release() {
    }
}
