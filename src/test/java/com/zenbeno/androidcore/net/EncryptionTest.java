/*
 * Checks NetHelper's message encoding and the ZJEncryptionUtil helpers under it. Until a session
 * is marked initialised, encoding and decoding return the text unchanged. The util test checks hex
 * encoding and a 3DES round trip with a fixed key.
 */
package com.zenbeno.androidcore.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zenbeno.androidcore.util.ZJEncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void messagesPassThroughUntilTheSessionIsInitialisedAndFallBackOnFailure() {
        NetHelper net = NetHelper.getInstance();
        assertEquals("plain", net.encoding("plain"));
        assertEquals("plain", net.decoding("plain"));
        // The session flag lives on a singleton, so the finally block turns it off again for later
        // tests.
        net.setInitSession(true);
        try {
            // No 3DES key has been agreed, so both directions fail and give the text back.
            assertEquals("plain", net.encoding("plain"));
            assertEquals("0a0b", net.decoding("0a0b"));
        } finally {
            net.setInitSession(false);
        }
    }

    @Test
    public void tripleDesAndHexRoundTrip() throws Exception {
        // Encoding gives lower-case pairs, with -1 as ff, while decoding accepts either case.
        assertEquals("00ff7f", ZJEncryptionUtil.hexEncode(new byte[]{0, -1, 127}));
        assertArrayEquals(new byte[]{0, -1, 127}, ZJEncryptionUtil.hexDecode("00FF7f"));
        // 24 bytes, the key length 3DES takes.
        byte[] key = "0123456789abcdefghijklmn".getBytes("UTF-8");
        byte[] secret = ZJEncryptionUtil.encryptDESede(key, "message".getBytes("UTF-8"));
        // The seven bytes of message pad out to one 8-byte block.
        assertEquals(8, secret.length);
        assertNotEquals("message", new String(secret, "ISO-8859-1"));
        // The cipher text passes through hex and back and must come out unchanged for decryption.
        String hex = ZJEncryptionUtil.hexEncode(secret);
        assertEquals("message", new String(ZJEncryptionUtil.decryptDESede(key, ZJEncryptionUtil.hexDecode(hex)), "UTF-8"));
    }
}
