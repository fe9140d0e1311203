package com.obteria.media;

/**
 * The type of license right to query.
 */
public enum ActiveCloakLicenseRightType {
    PLAY(0);

    private int value;

    private ActiveCloakLicenseRightType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
