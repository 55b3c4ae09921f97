package com.pelladex.ftelettronica.utils;

/**
 * A card on a PKCS#11 module, known by the id of its slot.
 */
public class CardInfo {

    private final long id;

    public CardInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
