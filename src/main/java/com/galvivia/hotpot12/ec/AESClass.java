/*
 * Turns a plain string into the Base64 text the server expects for encrypted member fields.
 * encrypt builds a fresh Cipher on every call, keys it and sets its IV from the two constants as
 * UTF-8 bytes, then encrypts the UTF-8 bytes of the input in a single doFinal. No state is kept
 * between calls.
 */
package com.galvivia.hotpot12.ec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts member fields before they are posted: AES/CBC/PKCS5Padding over UTF-8, Base64 without
 * line breaks. The server decrypts with the same key and IV.
 */
public class AESClass {

    /**
     * Its UTF-8 byte length must be a valid AES key size (16, 24 or 32 bytes), or init throws
     * InvalidKeyException.
     */
    private static final String KEY = "Hoxvuo17EkkJtz73";
    /**
     * CBC needs an IV of exactly 16 bytes, the AES block size, or init throws
     * InvalidAlgorithmParameterException.
     */
    private static final String IV = "Hotpot12AppIV016";

    public static String encrypt(String plain) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        // PKCS5 padding adds 1 to 16 bytes. A 5-byte input therefore becomes one 16-byte block,
        // which is 24 Base64 characters, and an empty string still gives one full block. NO_WRAP
        // keeps the result on one line.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
