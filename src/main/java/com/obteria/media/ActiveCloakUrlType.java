package com.obteria.media;

/**
 * The type of a content URL. The ordinal and the value agree.
 */
public enum ActiveCloakUrlType {
    HLS(0),
    IIS(1),
    ENVELOPE(2);

    private int value;

    private ActiveCloakUrlType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
