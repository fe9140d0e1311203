// Part of the native DRM core stand-in: registers ShadowCloakBridge with Robolectric, so that its
// @Resetter clears the stand-in's process-wide state after each test, as a new process would.
package com.obteria.media;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CloakBridgeShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowCloakBridge.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.<Map.Entry<String, String>>singletonList(new AbstractMap.SimpleEntry<String, String>(
                "com.obteria.media.CloakBridge", "com.obteria.media.ShadowCloakBridge"));
    }
}
