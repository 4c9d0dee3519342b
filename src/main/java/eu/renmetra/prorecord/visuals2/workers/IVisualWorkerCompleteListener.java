/*
 * Callback that receives the worker whose run has finished.
 */
package eu.renmetra.prorecord.visuals2.workers;

public interface IVisualWorkerCompleteListener {
    public void onRunComplete(VisualWorker worker);
}
