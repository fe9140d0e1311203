package com.obteria.media;

// Abstract notification dispatch for ActiveCloak data messages. Subclasses
// must implement onData to process data payloads from the native layer.
abstract class DataListener {
    /**
     * Returns 0 on success, otherwise the exception's result code. param2 and param3 are not
     * passed on to onData.
     */
    int dispatchData(long sessionID, Object userData, String playback, String param1, byte[] data, int param2, int param3) {
        try {
            this.onData(sessionID, userData, playback, param1, data);
        } catch (ActiveCloakException e) {
            return e.getResult();
        }
        return 0;
    }

    abstract void onData(long sessionID, Object userData, String playback, String param1, byte[] data) throws ActiveCloakException;
}
