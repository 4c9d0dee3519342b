package eu.renmetra.prorecord.effectsprocessing.effects.workers;

/**
 * Interface for post effects ProcessingWorkers responsible for results callback
 */
public interface IWorkerRunCompleteListener {
    /**
     * Called with the finishing worker and the path of the file it produced.
     */
    public void onRunComplete(ProcessingWorker worker, String uri);
    public void onRunComplete(ProcessingWorker worker);
}
