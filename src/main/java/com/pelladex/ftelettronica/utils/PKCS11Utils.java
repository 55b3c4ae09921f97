package com.pelladex.ftelettronica.utils;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

/**
 * Reads the cards of a PKCS#11 module through the JDK's own PKCS#11 wrapper.
 */
public class PKCS11Utils {

    private final PKCS11 module;

    public PKCS11Utils(String modulePath) throws IOException {
        try {
            module = PKCS11.getInstance(modulePath, "C_GetFunctionList", null, false);
        } catch (PKCS11Exception e) {
            throw new IOException("Impossibile caricare il modulo PKCS#11 " + modulePath, e);
        }
    }

    /**
     * Returns the card whose token has the given serial number, or null when no token has it.
     */
    public CardInfo getCardBySerial(String serial) throws IOException {
        try {
            for (long slot : module.C_GetSlotList(true)) {
                // The token's serial number is padded with blanks.
                if (new String(module.C_GetTokenInfo(slot).serialNumber).trim().equals(serial)) {
                    return new CardInfo(slot);
                }
            }
        } catch (PKCS11Exception e) {
            throw new IOException("Impossibile leggere le carte del modulo PKCS#11", e);
        }
        return null;
    }
}
