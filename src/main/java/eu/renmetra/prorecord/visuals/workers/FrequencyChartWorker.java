/*
 * Fills a FrequencyView with chart data on whichever thread runs it. run() lowers that thread's
 * priority, sets the view to the frequency type at the given resolution and passes it the list
 * supplied at construction. It then calls the completion listener if one was set.
 */
package eu.renmetra.prorecord.visuals.workers;

import android.content.Context;
import android.graphics.Point;
import android.os.Process;
import android.view.View;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.visuals.display.FrequencyView;

import java.util.List;

public class FrequencyChartWorker extends VisualWorker implements Runnable {
	
	private String sFileURI;
	private Context context;
	private View view;
	private AppController appController;
	private Point resolution;
	private IVisualWorkerCompleteListener mListener;
	/**
	 * Stored as given and handed to the view unchanged in run().
	 */
	private final List<Short> chartData;
	
	public FrequencyChartWorker(Context context, View view, Point resolution, AppController appController, List<Short> chartsData) {
		this.context = context;
		this.view = view;
		this.sFileURI = sFileURI;
		this.appController = appController;
		this.mListener = null;
		this.chartData = chartsData;
		this.resolution = resolution;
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
		// The view is cast to FrequencyView below, so constructing this worker with any other View
		// makes run() throw ClassCastException.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		((FrequencyView) view).setOptions(resolution, FrequencyView.VIEW_TYPE_FREQUENCY, appController);
		((FrequencyView) view).setData(chartData);
		// The listener stays null unless it was set before run(), and then no callback happens.
		if (this.mListener != null) {
			mListener.onRunComplete(this);
		}
	}
	
	
}
