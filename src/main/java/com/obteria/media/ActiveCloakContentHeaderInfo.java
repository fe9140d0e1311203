package com.obteria.media;

/**
 * The header information of content: the key ID and the license server URL.
 */
public class ActiveCloakContentHeaderInfo {
    private String keyId;

    private String licenseUrl;

    public ActiveCloakContentHeaderInfo(final String keyId, final String licenseUrl) {
        this.keyId = keyId;
        this.licenseUrl = licenseUrl;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}
