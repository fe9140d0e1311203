package com.obteria.media;

// Abstract callback for license notifications. Subclasses implement onLicense.
abstract class LicenseCallback {
    /**
     * Only ActiveCloakException from onLicense is suppressed; runtime exceptions still reach the
     * caller.
     */
    void notifyLicense(LicenseSession sessionInfo, String pendingParam1, String pendingParam2) {
        try {
            onLicense(sessionInfo, pendingParam1, pendingParam2);
        } catch (ActiveCloakException e) {
            // exceptions from onLicense are swallowed
        }
    }

    abstract void onLicense(LicenseSession sessionInfo, String pendingParam1, String pendingParam2) throws ActiveCloakException;
}
