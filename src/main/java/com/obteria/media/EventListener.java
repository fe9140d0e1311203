package com.obteria.media;

// Abstract notification dispatch for ActiveCloak events. Subclasses must
// implement onEvent to process typed event notifications from the native
// layer. Exceptions thrown by onEvent are swallowed.
abstract class EventListener {
    /**
     * Conversion of eventCode happens inside the try, so a failure there is also suppressed and
     * onEvent is then not called.
     */
    void onEventCode(long sessionID, int eventCode, EventInfo eventInfo, MediaEventData mediaEventData) {
        try {
            onEvent(sessionID, ActiveCloakEventType.fromValue(eventCode), eventInfo, mediaEventData);
        } catch (Exception e) {
            // exceptions from onEvent are swallowed
        }
    }

    abstract void onEvent(long sessionID, ActiveCloakEventType type, EventInfo info, MediaEventData
            mediaEventData);
}
