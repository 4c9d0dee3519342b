/*
 * Runs a low-pass filter over an audio file on a background thread. The result goes to a temporary
 * file that PostEffectsProcessor names inside fileDir.
 */
package eu.renmetra.prorecord.effectsprocessing.effects.workers;

import android.content.Context;
import android.graphics.Point;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.effectsprocessing.PostEffectsProcessor;
import eu.renmetra.prorecord.effectsprocessing.effects.EfLowPassFilter;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;

public class LowPassFilterWorker extends ProcessingWorker implements Runnable {
    private Context context;
    private String fileDir;
    private String sFileURI;

    public LowPassFilterWorker(Context context, String fileDir, String sFileURI, Point resolution) {
        this.context = context;
        this.fileDir = fileDir;
        this.sFileURI = sFileURI;
    }

    @Override
    public void run() {
        // This lowers the priority of whichever thread calls run, so run belongs on a worker
        // thread rather than the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        PostEffectsProcessor pp = new PostEffectsProcessor(context);
        String tempOutFile = pp.generateTempFile(fileDir, FileManager.FILENAME_MODE_DATE);
        // The filter settings are constants (0.15f and false), so every run of this worker applies
        // the same filter.
        Effect effect = new EfLowPassFilter(0.15f, false);
        pp.processFile(sFileURI, tempOutFile, effect);
    }
}
