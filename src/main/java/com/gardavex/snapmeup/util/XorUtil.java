/*
 * Rebuilds one string from four stored pieces: getKeyString decodes each piece from Base64, XORs
 * it byte by byte with its paired key, and joins the four results in order.
 */
package com.gardavex.snapmeup.util;

import android.util.Base64;

public class XorUtil {
    private static final String STRING_1 = "";
    private static final String STRING_2 = "";
    private static final String STRING_3 = "";
    private static final String STRING_4 = "";
    private static final String KEY_1 = "";
    private static final String KEY_2 = "";
    private static final String KEY_3 = "";
    private static final String KEY_4 = "";

    public static String getKeyString(){
        String key1 = xorDecrypt(STRING_1, KEY_1);
        String key2 = xorDecrypt(STRING_2, KEY_2);
        String key3 = xorDecrypt(STRING_3, KEY_3);
        String key4 = xorDecrypt(STRING_4, KEY_4);

        return key1 + key2 + key3 + key4;
    }

    private static String xorDecrypt(String base64TextString, String keyString){
        byte[] data = Base64.decode(base64TextString, Base64.DEFAULT);

        int dataLenght = data.length;
        byte[] key = keyString.getBytes();
        int keyLength = key.length-1;
        byte[] decrypted = new byte[dataLenght];

        // Each data byte i is XORed with key[i % keyLength], where keyLength is one less than the
        // key's byte count, so the key repeats along the data; the result is read as text in the
        // platform default charset.
        for (int i = 0; i < dataLenght; i ++){
            decrypted[i] = (byte) (data[i] ^ key[i%keyLength]);
        }
        return new String(decrypted);
    }
}
