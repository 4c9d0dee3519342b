package eu.renmetra.prorecord.visuals.workers;

import android.content.Context;
import android.graphics.Point;
import android.os.Process;
import android.view.View;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.visuals.display.AudioDisplay;
import eu.renmetra.prorecord.visuals.display.NormalizeAudioView;

/**
 * Prepares a NormalizeAudioView as a loudness chart on a background-priority thread, feeding it
 * the loudness list from the supplied AudioDisplay cache. It finishes by notifying the listener if
 * one is set. The cast in run() requires the view passed at construction to be a
 * NormalizeAudioView.
 */
public class NormalizeChartWorker extends VisualWorker implements Runnable {
	
	private String sFileURI;
	private Context context;
	private View view;
	private AppController appController;
	private IVisualWorkerCompleteListener mListener;
	private final AudioDisplay audioDisplay;
	
	public NormalizeChartWorker(Context context, View view, String sFileURI, AppController appController, AudioDisplay cachedDisplay) {
		this.context = context;
		this.view = view;
		this.sFileURI = sFileURI;
		this.appController = appController;
		this.mListener = null;
		this.audioDisplay = cachedDisplay;
	}

	
	/**
	 * @param mListener the mListener to set
	 */
	public void setVisualWorkerCompleteListener(IVisualWorkerCompleteListener mListener) {
		this.mListener = mListener;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// The loudness grid is hard-coded to 120 columns by 27 rows, whatever the view's size.
		Point loudResolution = new Point(120, 27);
		((NormalizeAudioView) view).setOptions(loudResolution, NormalizeAudioView.VIEW_TYPE_LOUDNESS, appController);
		((NormalizeAudioView) view).setData(audioDisplay.getLoudnessDisplayData());
		// With no listener set, completion is silent and the caller has no signal that the view
		// received its data.
		if (this.mListener != null) {
			mListener.onRunComplete(this);
		}
	}
	
	
}
