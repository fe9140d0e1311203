package com.obteria.media;

/**
 * Implemented by the app to learn of device ID changes.
 */
public interface ActiveCloakDeviceIdChangedListener {
    void deviceIdChanged(String previousDeviceId, String deviceId);
}
