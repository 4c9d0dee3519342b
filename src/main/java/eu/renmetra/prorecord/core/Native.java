/*
 * Loads the native mp3lame library when the class is first initialised and declares three native
 * encoder functions, two of which are reached through public wrappers. A load failure is only
 * logged, so later calls into the native methods fail with UnsatisfiedLinkError.
 */
package eu.renmetra.prorecord.core;

import com.garvidex.basetools.Logger;

public class Native {

    static {
        try {
            System.loadLibrary("mp3lame");
        } catch (UnsatisfiedLinkError e) {
            Logger.log("Library loader", "Cannot load library");
        }
    }

    public void testEncode() {
        int channels = 2
                ,srate = 44100
                ,bitRate = 128
                ,mode = 1
                ,quality = 2;
        try {

            initEncoder(channels, srate, bitRate, mode, quality);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeEncoder() {
        destroyEncoder();
    }

    private native int encodeFile(String source, String target);
    private native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);
    private native void destroyEncoder();


}
