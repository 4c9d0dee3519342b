/*
 * Empty base type, used as the worker type passed to completion listeners.
 */
package eu.renmetra.prorecord.visuals2.workers;

public class VisualWorker {
    
}
