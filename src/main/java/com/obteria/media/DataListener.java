package com.obteria.media;

// Abstract notification dispatch for ActiveCloak data messages. Subclasses
// must implement onData to process data payloads from the native layer.
abstract class DataListener {
    /**
     * Returns 0 on success, otherwise the exception's result code. off and len are not passed on
     * to onData.
     */
    int dispatchData(long sessionID, Object userData, String url, String header, byte[] body, int off, int len) {
        try {
            this.onData(sessionID, userData, url, header, body);
        } catch (ActiveCloakException e) {
            return e.getResult();
        }
        return 0;
    }

    abstract void onData(long sessionID, Object userData, String url, String header, byte[] body) throws ActiveCloakException;
}
