/*
 * Encrypts and decrypts short strings, such as saved passwords, with AES-GCM under one static key
 * made by SHA-256 from a fixed string. encrypt draws a fresh 12-byte IV and returns Base64 of the
 * IV followed by the ciphertext and its 128-bit tag. decrypt reads that same layout, so only
 * output of encrypt can be decrypted.
 */
package gestioneFatture;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;

public class iniFileProp {

    // le password salvate nelle impostazioni sono cifrate in AES/GCM, in Base64 con il vettore iniziale davanti
    static SecretKeySpec chiave = new SecretKeySpec(DigestUtils.sha256("gestioneFatture.iniFileProp"), "AES");

    public static String encrypt(String testo) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, chiave, new GCMParameterSpec(128, iv));
        return Base64.encodeBase64String(ArrayUtils.addAll(iv, c.doFinal(testo.getBytes("UTF-8"))));
    }

    public static String decrypt(String testo) throws Exception {
        byte[] dati = Base64.decodeBase64(testo);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 decoded bytes are the IV. Input shorter than that, or any altered byte,
        // makes init or doFinal throw instead of returning text.
        c.init(Cipher.DECRYPT_MODE, chiave, new GCMParameterSpec(128, dati, 0, 12));
        return new String(c.doFinal(dati, 12, dati.length - 12), "UTF-8");
    }
}
