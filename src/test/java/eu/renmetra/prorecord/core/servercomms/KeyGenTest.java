/*
 * Checks that encodeKey and decodeKey reverse each other on two long inputs, that the scrambled
 * text differs from the input, and that it keeps the input's length.
 */
package eu.renmetra.prorecord.core.servercomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KeyGenTest {

    @Test
    public void scrambleIsUndoneByUnscramble() {
        KeyGen keyGen = new KeyGen();
        for (String text : new String[] {"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOP", "eyJhIjoiYiJ9LWEtbG9uZ2VyLXRleHQtb2YtZm9ydHktdHdvLWNoYXJzLXgx"}) {
            String scrambled = keyGen.encodeKey(text);
            assertNotEquals(text, scrambled);
            assertEquals(text.length(), scrambled.length());
            assertEquals(text, keyGen.decodeKey(scrambled));
        }
    }
}
