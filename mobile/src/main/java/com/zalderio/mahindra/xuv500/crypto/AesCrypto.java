/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding. It uses one key and one IV built in
 * the constructor, and one shared Cipher that each call re-initialises. encrypt returns raw cipher
 * bytes while decrypt expects hex text, so a round trip runs encrypt, then bytesToHex, then
 * decrypt. Because both methods re-init the same Cipher, one instance is not meant for use from
 * two threads at once.
 */
package com.zalderio.mahindra.xuv500.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private IvParameterSpec iv;
    private SecretKeySpec key;
    private Cipher cipher;

    public AesCrypto() {
        this.iv = new IvParameterSpec("kcdef7634yt297h5".getBytes());
        this.key = new SecretKeySpec("PLACEHOLDER_KEY_".getBytes(), "AES");
        // If either exception is caught, cipher stays null and later encrypt or decrypt calls fail
        // inside their try, surfacing as a wrapped Exception.
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
    }
    
    public static String bytesToHex(final byte[] in) {
        if (in == null) {
            return null;
        }
        final int outLen = in.length;
        String out = "";
        for (int i = 0; i < outLen; ++i) {
            // Values below 16 get a leading zero so each byte becomes exactly two lowercase hex
            // digits, e.g. {0x0A, 0xFF} gives "0aff".
            if ((in[i] & 0xFF) < 16) {
                out = String.valueOf(out) + "0" + Integer.toHexString(in[i] & 0xFF);
            }
            else {
                out = String.valueOf(out) + Integer.toHexString(in[i] & 0xFF);
            }
        }
        return out;
    }
    
    public static byte[] hexToBytes(final String in) {
        final byte[] outarr = new byte[0];
        if (in == null) {
            return outarr;
        }
        // Pairs are read left to right and an odd trailing character is dropped: "0aff" gives {10,
        // -1} and "abc" gives {0xab}. A non-hex pair throws NumberFormatException.
        if (in.length() < 2) {
            return outarr;
        }
        final byte[] out = new byte[in.length() / 2];
        for (int i = 0; i < out.length; ++i) {
            final int index = i * 2;
            out[i] = (byte)Integer.parseInt(in.substring(index, index + 2), 16);
        }
        return out;
    }
    
    public byte[] encrypt(final String input) throws Exception {
        if (input == null || input.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE. The text is encoded as UTF-8 before padding, and any
            // failure is rethrown with an "[encrypt]" prefix.
            this.cipher.init(1, this.key, this.iv);
            return this.cipher.doFinal(input.getBytes("UTF-8"));
        }
        catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
    
    public byte[] decrypt(final String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE. A bad padding or wrong key surfaces from doFinal and
            // is rethrown with a "[decrypt]" prefix.
            this.cipher.init(2, this.key, this.iv);
            return this.cipher.doFinal(hexToBytes(code));
        }
        catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
