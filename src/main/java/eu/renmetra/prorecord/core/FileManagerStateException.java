/*
 * Checked exception that carries only a message supplied by the caller.
 */
package eu.renmetra.prorecord.core;

public class FileManagerStateException extends Exception {
    public FileManagerStateException(String message){
        super(message);
    }
}
