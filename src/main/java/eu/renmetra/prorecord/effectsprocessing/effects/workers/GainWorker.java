/*
 * Applies a gain effect to an audio file on a background thread. run lowers the calling thread's
 * priority and asks a PostEffectsProcessor for a temporary output path in fileDir. It then builds
 * an EfGain from the parsed gain level and processes the source into that path. If a listener is
 * set, it receives this worker and the output path after processing returns.
 */
package eu.renmetra.prorecord.effectsprocessing.effects.workers;

import android.content.Context;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.effectsprocessing.PostEffectsProcessor;
import eu.renmetra.prorecord.effectsprocessing.effects.EfGain;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;

public class GainWorker extends ProcessingWorker implements Runnable {
    private Context context;
    private String fileDir;
    private String sFileURI;
    private String sGainLevel;
    private IWorkerRunCompleteListener mListener;

    public GainWorker(Context context, String fileDir, String sFileURI, String sGainLevel) {
        this.context = context;
        this.fileDir = fileDir;
        this.sFileURI = sFileURI;
        this.sGainLevel = sGainLevel;
        this.mListener = null;
    }

    /**
     * Set this before the worker runs. run reads the field only after processing finishes, and
     * with null no callback is made.
     */
    public void setWorkerRunCompleteListener(IWorkerRunCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        PostEffectsProcessor pp = new PostEffectsProcessor(context);
        String tempOutFile = pp.generateTempFile(fileDir, FileManager.FILENAME_MODE_DATE);
        // Short.parseShort throws NumberFormatException for non-numeric text or values outside
        // -32768..32767, such as "40000". That ends run before any processing or callback.
        Effect effect = new EfGain(Short.parseShort(sGainLevel));
        pp.processFile(sFileURI, tempOutFile, effect);
        if(mListener!=null) {
            mListener.onRunComplete(this, tempOutFile);
        }
    }
}
