package com.obteria.media;

/**
 * Implemented by the app to send URL requests itself. Returning false lets the MediaSDK send them.
 */
public interface ActiveCloakSendUrlRequestListener {
    boolean sendUrlRequest(ActiveCloakSendUrlRequestReason reason, String url, String header, byte[] body) throws ActiveCloakException;
}
