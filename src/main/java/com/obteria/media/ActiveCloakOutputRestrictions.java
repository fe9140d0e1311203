/*
 * Holds one flag, fixed at construction, telling whether output to an external display is
 * restricted.
 */
package com.obteria.media;

/**
 * The output restrictions of a session.
 */
public class ActiveCloakOutputRestrictions {
    private boolean externalDisplayRestricted;

    public ActiveCloakOutputRestrictions(final boolean externalDisplayRestricted) {
        this.externalDisplayRestricted = externalDisplayRestricted;
    }

    public boolean isExternalDisplayRestricted() {
        return externalDisplayRestricted;
    }
}
