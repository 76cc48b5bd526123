/*
 * Decodes Base64 text to bytes with commons-codec.
 */
package it.tnx.invoicex2.fe.impl;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

    public static byte[] base64Decode(String s) {
        return Base64.decodeBase64(s);
    }
}
