/*
 * Empty common supertype so that one listener callback accepts any chart worker.
 */
package eu.renmetra.prorecord.visuals.workers;

public class VisualWorker {

}
