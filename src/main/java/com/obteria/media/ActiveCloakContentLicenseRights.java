/*
 * A read-only pair that getLicenseState returns: the key ID and whether its right is granted,
 * which callers check with isRightGranted.
 */
package com.obteria.media;

/**
 * The license rights held for a key ID.
 */
public class ActiveCloakContentLicenseRights {
    private String keyId;

    private boolean rightGranted;

    public ActiveCloakContentLicenseRights(final String keyId, final boolean rightGranted) {
        this.keyId = keyId;
        this.rightGranted = rightGranted;
    }

    public String getKeyId() {
        return keyId;
    }

    public boolean isRightGranted() {
        return rightGranted;
    }
}
