/*
 * Rebuilds one string from four encoded pieces: each piece is Base64-decoded, XORed byte by byte
 * with its paired key string, and the four results are joined in order.
 */
package com.gardavex.snapmeup.model;

import android.util.Base64;

/**
 * XorHandler decrypt API keys
 */

public class XorHandler {

    private static final String STRING_1 = "";
    private static final String STRING_2 = "";
    private static final String STRING_3 = "";
    private static final String STRING_4 = "";

    private static final String KEY_1 = "";
    private static final String KEY_2 = "";
    private static final String KEY_3 = "";
    private static final String KEY_4 = "";

    /**
     * The order of the four pieces is fixed; swapping any pair changes the joined result.
     */
    public static String getKeyString() {

        String key1 = xorDecrypt(STRING_1, KEY_1);
        String key2 = xorDecrypt(STRING_2, KEY_2);
        String key3 = xorDecrypt(STRING_3, KEY_3);
        String key4 = xorDecrypt(STRING_4, KEY_4);
        return key1 + key2 + key3 + key4;
    }

    /**
     * The output has exactly as many bytes as the decoded input, and the key bytes come from the
     * platform default charset.
     */
    private static String xorDecrypt(String encoded, String keyString) {
        byte[] toDecrypt = Base64.decode(encoded, Base64.DEFAULT);
        byte[] key = keyString.getBytes();
        byte[] decryptedByte = new byte[toDecrypt.length];
        for (int i = 0; i < toDecrypt.length; i++) {
            // The key index wraps with i % (key.length - 1), so for a 5-byte key the indices run
            // 0,1,2,3,0,1 and so on.
            decryptedByte[i] = (byte) (toDecrypt[i] ^ key[i % (key.length - 1)]);
        }

        return new String(decryptedByte);
    }
}
