/*
 * Exercises the agent under Robolectric, with a fresh activity in each test. The tests cover
 * creation and its warning, provisioning with revoke and restore, device ID changes, the license
 * store with the performance report, and license requests that the app sends itself. The listener
 * built by agent() appends "previous>new" to idChanges. JUnit makes a new instance for each test
 * method, so that list starts empty every time.
 */
package com.obteria.media;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private final List<String> idChanges = new ArrayList<String>();

    private ActiveCloakAgent agent(Activity activity) throws Exception {
        return new ActiveCloakAgent(activity, new ActiveCloakDeviceIdChangedListener() {
            @Override
            public void deviceIdChanged(String previousDeviceId, String deviceId) {
                idChanges.add(previousDeviceId + ">" + deviceId);
            }
        });
    }

    @Test
    public void createInstallsAssetsAndWarnsOfThePassStub() throws Exception {
        Activity activity = Host.activity();
        agent(activity);
        // The warning toast is posted to the main looper, so the looper must run before the toast
        // can be read.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("WARNING: A development library"));
        assertEquals("WARNING: A development library is being used in this application. It should not be used in a Production environment.",
                ShadowLog.getLogsForTag("ActiveCloak").get(0).msg);
        File version = new File(activity.getFilesDir(), "ac_version.$$$");
        // Creation leaves exactly one file, the version marker, and it holds the four bytes 2, 0,
        // 0, 0.
        assertArrayEquals(new byte[] { 2, 0, 0, 0 }, Files.readAllBytes(version.toPath()));
        assertEquals(Arrays.asList("ac_version.$$$"), Arrays.asList(activity.getFilesDir().list()));
    }

    @Test
    public void provisionRevokeAndRestore() throws Exception {
        Activity activity = Host.activity();
        ActiveCloakAgent agent = agent(activity);
        assertFalse(agent.isProvisioned());
        String unprovisioned = agent.getProvisioningData();
        agent.provision("client data".getBytes());
        assertTrue(agent.isProvisioned());
        assertNotEquals(unprovisioned, agent.getProvisioningData());
        agent.revoke();
        assertFalse(agent.isProvisioned());
        agent.provision("client data".getBytes());
        // With the version file deleted, restore writes it again and leaves the agent
        // unprovisioned.
        new File(activity.getFilesDir(), "ac_version.$$$").delete();
        agent.restore();
        assertFalse(agent.isProvisioned());
        assertTrue(new File(activity.getFilesDir(), "ac_version.$$$").exists());
        assertTrue(ActiveCloakAgent.getVersionString().contains("PASS STUB"));
    }

    @Test
    public void deviceIdChangeReachesTheListener() throws Exception {
        ActiveCloakAgent agent = agent(Host.activity());
        String first = agent.getDeviceId();
        // Reading the ID twice gives the same value and fires no change.
        assertEquals(first, agent.getDeviceId());
        assertTrue(idChanges.isEmpty());
        agent.provision("other data".getBytes());
        String second = agent.getDeviceId();
        assertNotEquals(first, second);
        // One provision with new data produced exactly one change, recorded as first>second.
        assertEquals(Arrays.asList(first + ">" + second), idChanges);
    }

    @Test
    public void licenseStoreAndPerfReport() throws Exception {
        Activity activity = Host.activity();
        ActiveCloakAgent agent = agent(activity);
        agent.provision("client data".getBytes());
        ActiveCloakContentManager manager = new ActiveCloakContentManager(agent);
        // Reset first, so the report counts only this test's one session and one license.
        agent.resetPerfReport();
        manager.acquireLicense(Host.playlist(activity, "a", "http://127.0.0.1:9/license", 1, ""), Host.sender(true), Host.EVENTS, "");
        // The listener took the request, so the license arrives only through this response.
        agent.processUrlResponse("license".getBytes());
        assertTrue(manager.getLicenseState("kid-a", ActiveCloakLicenseRightType.PLAY).isRightGranted());
        agent.dumpPerfReport();
        assertTrue(ShadowLog.getLogsForTag("ActiveCloakCore").get(0).msg.startsWith("Performance report: 1 sessions, 1 licenses"));
        agent.deleteLicenseStore();
        assertFalse(manager.getLicenseState("kid-a", ActiveCloakLicenseRightType.PLAY).isRightGranted());
    }

    @Test
    public void appDrivenUrlRequests() throws Exception {
        HttpServer server = Host.server();
        Activity activity = Host.activity();
        ActiveCloakAgent agent = agent(activity);
        agent.provision("client data".getBytes());
        ActiveCloakContentManager manager = new ActiveCloakContentManager(agent);
        manager.acquireLicense(Host.playlist(activity, "b", "http://127.0.0.1:9/license", 1, ""), Host.sender(true), Host.EVENTS, "");
        // The recorded request starts with the reason, the URL and a challenge naming kid-b.
        assertTrue(Host.requests.get(0).startsWith("LicenseAcquisition http://127.0.0.1:9/license <LicenseChallenge><KeyId>kid-b"));
        assertTrue(Host.events.isEmpty());
        // Sending by the default path to the local server returns true and produces
        // LICENSE_UPDATED.
        assertTrue(agent.defaultSendUrlRequest(ActiveCloakSendUrlRequestReason.LicenseAcquisition,
                Host.url(server, "/license"), "Content-Type: text/xml", "challenge".getBytes()));
        assertEquals(Arrays.asList(ActiveCloakEventType.LICENSE_UPDATED), Host.eventTypes());
        // An empty response body yields LICENSE_UPDATE_FAILED as the second event.
        agent.processUrlResponse(new byte[0]);
        assertEquals(ActiveCloakEventType.LICENSE_UPDATE_FAILED, Host.events.get(1)[0]);
        server.stop(0);
    }
}
