/*
 * Normalizes an audio file in two passes on a background thread. The first pass analyses the
 * source with an EfNormalize whose peak argument is 0 and returns a list of sample values. The
 * loop finds the largest absolute value among them. The second pass builds an EfNormalize with the
 * same target level and that peak, writes the result to a temporary file in fileDir, and passes
 * its path to the listener if one is set.
 */
package eu.renmetra.prorecord.effectsprocessing.effects.workers;

import android.content.Context;
import android.graphics.Point;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.effectsprocessing.PostEffectsProcessor;
import eu.renmetra.prorecord.effectsprocessing.effects.EfNormalize;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;

import java.util.List;

public class NormalizeWorker extends ProcessingWorker implements Runnable {
    private Context context;
    private String fileDir;
    private String sFileURI;
    private String sNormalizeLevel;
    private IWorkerRunCompleteListener mListener;

    public NormalizeWorker(Context context, String fileDir, String sFileURI, String normalizeLevel, Point resolution) {
        this.context = context;
        this.fileDir = fileDir;
        this.sFileURI = sFileURI;
        this.sNormalizeLevel = normalizeLevel;
        this.mListener = null;
    }

    public void setWorkerRunCompleteListener(IWorkerRunCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        PostEffectsProcessor pp = new PostEffectsProcessor(context);
        String tempOutFile = pp.generateTempFile(fileDir, FileManager.FILENAME_MODE_DATE);
        // The level string is parsed here and again for the second effect. A non-numeric or
        // out-of-range value throws here, before analysis starts.
        Effect effect_analize = new EfNormalize(Short.parseShort(sNormalizeLevel), (short) 0);
        List<Short> highestSounds = pp.analizeFile(sFileURI, effect_analize);

        // Peak search: for [-300, 120, 250] the absolute values are 300, 120 and 250, so max ends
        // as 300. An empty list leaves max at 0.
        Short max = 0;
        Short res;
        for(Short one : highestSounds) {
            // For -32768 the absolute value 32768 does not fit in a short and wraps back to
            // -32768, so that sample never replaces max.
            res = (short) Math.abs(one);
            if(res > max) {
                max = res;
            };
        }
        Effect effect = new EfNormalize(Short.parseShort(sNormalizeLevel), max);
        pp.processFile(sFileURI, tempOutFile, effect);
        if(mListener!=null) {
            mListener.onRunComplete(this, tempOutFile);
        }
    }
}
