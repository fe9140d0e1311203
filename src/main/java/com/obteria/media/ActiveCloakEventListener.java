package com.obteria.media;

/**
 * Implemented by the app to receive MediaSDK events.
 */
public interface ActiveCloakEventListener {
    void onEvent(ActiveCloakEventType eventType, int result1, int result2, int result3, String string);
}
