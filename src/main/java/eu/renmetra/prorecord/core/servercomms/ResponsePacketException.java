/*
 * Checked exception raised when a server response packet fails decoding or signature verification.
 */
package eu.renmetra.prorecord.core.servercomms;

public class ResponsePacketException extends Exception {

    public ResponsePacketException(String text)
    {
        super(text);
    }
}
