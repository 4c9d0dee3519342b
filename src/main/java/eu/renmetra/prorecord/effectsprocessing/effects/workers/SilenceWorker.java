/*
 * Removes silence from an audio file on a background thread. run builds an EfCutSilence, sets its
 * level from the parsed silence-level string, and processes the source into a temporary file in
 * fileDir. It then passes that file's path to the listener if one was set.
 */
package eu.renmetra.prorecord.effectsprocessing.effects.workers;

import android.content.Context;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.effectsprocessing.PostEffectsProcessor;
import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;

public class SilenceWorker extends ProcessingWorker implements Runnable {
    private Context context;
    private String fileDir;
    private String sFileURI;
    private String sSilenceLevel;
    private IWorkerRunCompleteListener mListener;

    public SilenceWorker(Context context, String fileDir, String sFileURI, String sSilenceLevel) {
        this.context = context;
        this.fileDir = fileDir;
        this.sFileURI = sFileURI;
        this.sSilenceLevel = sSilenceLevel;
        this.mListener = null;
    }

    /**
     * The listener is read only after processFile returns; with null, no callback is made.
     */
    public void setWorkerRunCompleteListener(IWorkerRunCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        PostEffectsProcessor pp = new PostEffectsProcessor(context);
        String tempOutFile = pp.generateTempFile(fileDir, FileManager.FILENAME_MODE_DATE);
        // setParams exists only on EfCutSilence, so the Effect reference is cast back to reach it
        // before processFile uses the effect. Integer.parseInt throws on non-numeric text, which
        // stops run before processing.
        Effect effect = new EfCutSilence();
        ((EfCutSilence) effect).setParams(Integer.parseInt(sSilenceLevel));
        pp.processFile(sFileURI, tempOutFile, effect);
        if(mListener!=null) {
            mListener.onRunComplete(this, tempOutFile);
        }
    }
}
