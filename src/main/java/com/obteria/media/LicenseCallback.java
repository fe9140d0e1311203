package com.obteria.media;

// Abstract callback for license notifications. Subclasses implement onLicense.
abstract class LicenseCallback {
    /**
     * Only ActiveCloakException from onLicense is suppressed; runtime exceptions still reach the
     * caller.
     */
    void notifyLicense(LicenseSession sessionInfo, String deviceId, String previousDeviceId) {
        try {
            onLicense(sessionInfo, deviceId, previousDeviceId);
        } catch (ActiveCloakException e) {
            // exceptions from onLicense are swallowed
        }
    }

    abstract void onLicense(LicenseSession sessionInfo, String deviceId, String previousDeviceId) throws ActiveCloakException;
}
