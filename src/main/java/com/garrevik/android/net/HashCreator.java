/*
 * Decrypts Base64-encoded AES text with the class's static key and returns the plaintext, or null
 * on failure.
 */
package com.garrevik.android.net;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HashCreator {

    private static byte[] listOfNonMeaningCharacters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    protected HashCreator(){
        init();
    }

    public void init(){
    }

    /**
     * Decodes Base64, decrypts with AES in ECB mode and PKCS5 padding, then builds a String in the
     * platform default charset. Any exception, a null input included, is printed and turns into
     * null.
     */
    public static String decrypt(String strToDecrypt){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            SecretKeySpec secretKey = new SecretKeySpec(listOfNonMeaningCharacters, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.DEFAULT)));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
