/*
 * Runs at background thread priority to turn an audio file into loudness bars, hand them to the
 * chart view and then report completion. The view passed in must be a PerformaceAudioView, since
 * it is cast on use. Options are set on the view before its data. The listener, if one is set, is
 * told on this worker's thread after setData returns.
 */
package eu.renmetra.prorecord.visuals2.workers;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.SpeedTester;
import eu.renmetra.prorecord.effectsprocessing.effects.EfCutSilence;
import eu.renmetra.prorecord.visuals2.display.AudioDisplay;
import eu.renmetra.prorecord.visuals2.display.PerformaceAudioView;

public class TestChartWorker extends VisualWorker  implements Runnable {
    
    private Context context;
    private View view;
    private String sFileURI;
    private AppController appController;

    // listener for calling parties
    private IVisualWorkerCompleteListener mListener;

    public TestChartWorker(Context context, View view, String sFileURI, AppController appController) {
        this.context = context;
        this.view = view;
        this.sFileURI = sFileURI;
        this.appController = appController;
        this.mListener = null;
    }
    
    public void setVisualWorkerCompleteListener(IVisualWorkerCompleteListener listener) {
        this.mListener = listener;
    }
    
    public void run() {
    
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        // Passed both to AudioDisplay and to the view as its chart grid of 120 bars by 27 blocks.
        Point loudResolution = new Point(120, 27);
        
        // Each step is wrapped in its own SpeedTester start and stop pair.
        SpeedTester sp1  = new SpeedTester("AudioDisplay");
        sp1.start();
        AudioDisplay audioDisplay = new AudioDisplay(context,null,loudResolution);
        sp1.stop();
        
        SpeedTester sp2  = new SpeedTester("chart.setOptions"); 
        sp2.start();
        ((PerformaceAudioView)view).setOptions(loudResolution , PerformaceAudioView.VIEW_TYPE_LOUDNESS, appController);
        sp2.stop();

        SpeedTester sp3  = new SpeedTester("audioDisplay.processFile");
        sp3.start();
        // The file is processed with a fresh EfCutSilence effect before the loudness data is read.
        audioDisplay.processFile(sFileURI, new EfCutSilence());
        sp3.stop();

        SpeedTester sp4  = new SpeedTester("chart.setData");        
        sp4.start();
        
        ((PerformaceAudioView)view).setData(audioDisplay.getLoudnessDisplayData());
        sp4.stop();
        
        // Without a listener the run ends silently, and setData itself does not redraw the view.
        if (mListener != null) mListener.onRunComplete(this);

    }
    
}
