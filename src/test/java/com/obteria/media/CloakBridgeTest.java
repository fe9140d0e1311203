/*
 * Checks the bridge's CPU handling and two enum mappings. On this machine there are no tagged
 * library candidates, provisioning data is still available, and the private readCpuInfo matches
 * /proc/cpuinfo. URL types and download states then map between their values and their constants.
 */
package com.obteria.media;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CloakBridgeTest {
    @Test
    public void machinesWithoutAnArmV5ToV7CpuFallBackToTheUntaggedLibraries() throws Exception {
        // x86 lists no "CPU architecture", arm64 lists 8: neither has tagged candidates.
        assertEquals(0, CloakBridge.getCpuAbiCandidates().length);
        // Provisioning data is still produced when no tagged library matches.
        assertTrue(new CloakBridge().getProvisioningData() != null);
        // The CPU information is read whole, with nothing of an earlier read after its last line.
        Method read = CloakBridge.class.getDeclaredMethod("readCpuInfo");
        read.setAccessible(true);
        // The cpu MHz lines are removed from both sides because clock speeds can change between
        // the two reads.
        String speed = "(?m)^cpu MHz.*$";
        assertEquals(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).replaceAll(speed, ""),
                ((String) read.invoke(null)).replaceAll(speed, ""));
    }

    @Test
    public void downloadStatesAndUrlTypesMapBothWays() {
        for (ActiveCloakUrlType type : ActiveCloakUrlType.values()) {
            assertEquals(type.ordinal(), type.getValue());
        }
        assertEquals(ActiveCloakContentInfo.ActiveCloakDownloadState.COMPLETED, ActiveCloakContentInfo.ActiveCloakDownloadState.get(102));
        assertEquals(ActiveCloakContentInfo.ActiveCloakDownloadState.QUEUED, ActiveCloakContentInfo.ActiveCloakDownloadState.get(107));
        // A code with no state, such as 108, maps to null.
        assertNull(ActiveCloakContentInfo.ActiveCloakDownloadState.get(108));
        // Index 2 of values() is ENVELOPE, as the last assertion confirms.
        ActiveCloakContentInfo info = new ActiveCloakContentInfo("id", ActiveCloakUrlType.values()[2], "url");
        assertNull(info.getDownloadState());
        // The state code 105 is PAUSED.
        info.update("", 105, 50f, 10, 5, 1, 2);
        assertEquals(ActiveCloakContentInfo.ActiveCloakDownloadState.PAUSED, info.getDownloadState());
        assertEquals(ActiveCloakUrlType.ENVELOPE, info.getUrlType());
    }
}
