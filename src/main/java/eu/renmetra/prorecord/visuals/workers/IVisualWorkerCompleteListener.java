/*
 * Callback a chart worker calls at the end of run(), passing itself.
 */
package eu.renmetra.prorecord.visuals.workers;

public interface IVisualWorkerCompleteListener {
	public void onRunComplete(VisualWorker worker);
}
