package eu.renmetra.prorecord.effectsprocessing.effects.workers;

/**
 * Base class for Runnable classes with post effects processing
 */
public class ProcessingWorker {

    /**
     * A common supertype lets one listener callback accept any worker.
     */
    public ProcessingWorker() {
    }
}
