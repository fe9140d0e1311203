package com.obteria.media;

// Wraps a session token returned by CloakBridge.openSession. Holds the
// token string and an associated expiry value.
class SessionToken {
    SessionToken(String token, long expiry) {
        this.token = token;
        this.expiry = expiry;
    }

    /**
     * Creates a token with an empty string and zero expiry, for callers that fill the values
     * afterwards.
     */
    SessionToken() {
        this.token = "";
        this.expiry = 0L;
    }

    private String token;
    private long expiry;

    String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    long getExpiry() {
        return expiry;
    }

    void setExpiry(long expiry) {
        this.expiry = expiry;
    }
}
