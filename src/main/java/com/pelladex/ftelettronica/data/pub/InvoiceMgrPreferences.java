package com.pelladex.ftelettronica.data.pub;

/**
 * The invoicing program's preferences; the library uses only the kinds of signing token.
 */
public class InvoiceMgrPreferences {

    public enum SignatureType {
        PKCS11, PKCS12, MSCAPI
    }
}
