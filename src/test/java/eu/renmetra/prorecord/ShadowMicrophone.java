package eu.renmetra.prorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's microphone: each AudioRecord hears Host's input samples from their start, then
 * silence, no faster than real time. Its minimum buffer and each read are whole frames, as a
 * device's are; the minimum buffer is 100 ms.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject
    private AudioRecord audioRecord;
    private int position;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return audioFormat == AudioFormat.ENCODING_PCM_16BIT ? sampleRate / 10 * channelCount * 2 : AudioRecord.ERROR_BAD_VALUE;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        byte[] input = Host.microphone();
        size -= size % (audioRecord.getChannelCount() * 2);
        for (int i = 0; i < size; i++) {
            data[offset + i] = position < input.length ? input[position++] : 0;
        }
        try {
            Thread.sleep(size * 1000L / (audioRecord.getSampleRate() * audioRecord.getChannelCount() * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
