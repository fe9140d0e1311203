/*
 * Drives the content manager against a local HTTP server. setUp builds a provisioned agent and a
 * playlist whose key ID is kid-movie and whose license URL points at that server. The tests cover
 * license acquisition by the default sender or by the app, its error events, header parsing,
 * license state and deletion, timed store cleaning, and downloads addressed by content ID or,
 * through TestDownloader, by URL. Host.gate holds slow file responses until it is counted down;
 * tearDown counts it down so no response stays blocked when the server stops.
 */
package com.obteria.media;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
    private HttpServer server;
    private Activity activity;
    private ActiveCloakAgent agent;
    private ActiveCloakContentManager manager;
    private String content;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        activity = Host.activity();
        // A null device ID listener is accepted.
        agent = new ActiveCloakAgent(activity, null);
        agent.provision("client data".getBytes());
        manager = new ActiveCloakContentManager(agent);
        content = Host.playlist(activity, "movie", Host.url(server, "/license"), 2, "");
    }

    @After
    public void tearDown() {
        Host.gate.countDown();
        server.stop(0);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s in all, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void acquireLicenseSendsByDefaultWhenTheListenerDeclines() throws Exception {
        // The listener declines, so the manager sends the request itself; the server's reply
        // yields LICENSE_UPDATED and a granted PLAY right.
        manager.acquireLicense(content, Host.sender(false), Host.EVENTS, "Content-Type: text/xml");
        assertEquals(1, Host.requests.size());
        assertEquals(Arrays.asList(ActiveCloakEventType.LICENSE_UPDATED), Host.eventTypes());
        assertTrue(manager.getLicenseState("kid-movie", ActiveCloakLicenseRightType.PLAY).isRightGranted());

        // This overload sends to the explicit /missing URL. The 404 comes back as
        // HTTP_INVALID_RESULT_ERROR with 404 in result1, and the custom data ends the challenge
        // inside a Data element.
        manager.acquireLicense(Host.url(server, "/missing"), content, "", Host.sender(false), Host.EVENTS, "custom");
        assertTrue(Host.requests.get(1).startsWith("LicenseAcquisition " + Host.url(server, "/missing")));
        assertTrue(Host.requests.get(1).endsWith("<Data>custom</Data></LicenseChallenge>"));
        assertEquals(ActiveCloakEventType.HTTP_INVALID_RESULT_ERROR, Host.events.get(1)[0]);
        assertEquals(404, Host.events.get(1)[1]);

        // When the listener takes the request, nothing is sent, so the event count stays at 2.
        manager.acquireLicense(content, Host.sender(true), Host.EVENTS, "");
        assertEquals(2, Host.events.size());
    }

    @Test
    public void acquireLicenseErrors() throws Exception {
        // Nothing listens on port 1, so the attempt reports HTTP_CONNECT_FAILED_ERROR as an event
        // instead of throwing.
        String unreachable = Host.playlist(activity, "gone", "http://127.0.0.1:1/license", 1, "");
        manager.acquireLicense(unreachable, Host.sender(false), Host.EVENTS, "");
        assertEquals(ActiveCloakEventType.HTTP_CONNECT_FAILED_ERROR, Host.events.get(0)[0]);
        try {
            manager.acquireLicense(content, new ActiveCloakSendUrlRequestListener() {
                @Override
                public boolean sendUrlRequest(ActiveCloakSendUrlRequestReason reason, String url, String header, byte[] body)
                        throws ActiveCloakException {
                    // An exception from the listener reaches the caller with its result 77 intact.
                    throw new ActiveCloakException(77);
                }
            }, Host.EVENTS, "");
            fail();
        } catch (ActiveCloakException e) {
            assertEquals(77, e.getResult());
        }
        // After revoke, acquisition reports PROVISION_NEEDED and sends nothing; the request count
        // stays at the single one sent to the unreachable server.
        agent.revoke();
        manager.acquireLicense(content, Host.sender(false), Host.EVENTS, "");
        assertEquals(ActiveCloakEventType.PROVISION_NEEDED, Host.events.get(1)[0]);
        assertEquals(1, Host.requests.size());
    }

    @Test
    public void contentHeaderAndInfo() throws Exception {
        // The header is the key attribute list: the method, the license URI and the key ID.
        assertEquals("METHOD=AES-128,URI=\"" + Host.url(server, "/license") + "\",KEYID=\"kid-movie\"",
                manager.getContentHeader(content, ActiveCloakUrlType.HLS));
        ActiveCloakContentHeaderInfo info = manager.getContentHeaderInfo(content, ActiveCloakUrlType.HLS);
        assertEquals("kid-movie", info.getKeyId());
        assertEquals(Host.url(server, "/license"), info.getLicenseUrl());
    }

    @Test
    public void licenseStateAndDeleteByKeyId() throws Exception {
        assertFalse(manager.getLicenseState("kid-movie", ActiveCloakLicenseRightType.PLAY).isRightGranted());
        manager.acquireLicense(content, Host.sender(false), Host.EVENTS, "");
        assertTrue(manager.getLicenseState("kid-movie", ActiveCloakLicenseRightType.PLAY).isRightGranted());
        // Deleting an existing license returns 0; a second delete of the same key ID returns
        // non-zero.
        assertEquals(0, manager.deleteLicenseUsingKId("kid-movie"));
        assertFalse(manager.getLicenseState("kid-movie", ActiveCloakLicenseRightType.PLAY).isRightGranted());
        assertNotEquals(0, manager.deleteLicenseUsingKId("kid-movie"));
    }

    @Test
    public void cleanLicenseStoreReportsAndCancels() throws Exception {
        manager.acquireLicense(content, Host.sender(false), Host.EVENTS, "");
        manager.acquireLicense(Host.playlist(activity, "other", Host.url(server, "/license"), 1, ""), Host.sender(false), Host.EVENTS, "");
        // Cleared so that the indices below count only cleaning events.
        Host.events.clear();
        manager.startCleanLicenseStore(100, Host.EVENTS);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With a 100 ms step, one of the two licenses is done after the first step: 1 of 2, 50
        // percent.
        assertEquals(Arrays.asList(ActiveCloakEventType.DRM_MAINTENANCE_PROGRESS, 1, 2, 50, ""), Arrays.asList(Host.events.get(0)));
        manager.cancelCleanLicenseStore();
        // After cancel, a further second passes with no new event.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, Host.events.size());

        manager.startCleanLicenseStore(100, Host.EVENTS);
        // A second start with 0 and no listener does not stop progress from reaching EVENTS: the
        // third event reports 2 of 2, 100 percent.
        manager.startCleanLicenseStore(0, null);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(ActiveCloakEventType.DRM_MAINTENANCE_PROGRESS, 2, 2, 100, ""), Arrays.asList(Host.events.get(2)));
    }

    @Test
    public void downloadsByContentId() throws Exception {
        try {
            manager.queueDownload("a", ActiveCloakUrlType.HLS, content, 0, "");
            fail();
        } catch (ActiveCloakException e) {
            assertEquals("Called queueDownload without a running downloader.", e.getMessage());
        }
        manager.startDownloader("downloads");
        assertTrue(manager.queueDownload("whole", ActiveCloakUrlType.ENVELOPE, Host.url(server, "/file/10000"), 0, ""));
        // The whole 10000-byte file lands under the content ID in the files directory, and the
        // finished entry leaves getContentInfos.
        waitFor(() -> new File(activity.getFilesDir(), "whole").length() == 10000 && manager.getContentInfos().isEmpty());

        // A fresh gate holds back the slow response, so the download waits at 4096 bytes while its
        // state is changed.
        Host.gate = new CountDownLatch(1);
        manager.queueDownload("slow", ActiveCloakUrlType.IIS, Host.url(server, "/file/slow9000"), 0, "");
        ActiveCloakContentInfo info = (ActiveCloakContentInfo) manager.getContentInfos().iterator().next();
        assertEquals(ActiveCloakUrlType.IIS, info.getUrlType());
        waitFor(() -> info.getDownloadedBytes() == 4096);
        // pauseDownload and resumeDownload switch the info's state at once, and cancelDownload
        // drops the entry.
        manager.pauseDownload("slow");
        assertEquals(ActiveCloakContentInfo.ActiveCloakDownloadState.PAUSED, info.getDownloadState());
        manager.resumeDownload("slow");
        assertEquals(ActiveCloakContentInfo.ActiveCloakDownloadState.RESUMED, info.getDownloadState());
        manager.cancelDownload("slow");
        assertTrue(manager.getContentInfos().isEmpty());

        manager.queueDownload("x", ActiveCloakUrlType.HLS, Host.url(server, "/file/slow9000"), 0, "");
        manager.queueDownload("y", ActiveCloakUrlType.HLS, Host.url(server, "/file/slow9000"), 0, "");
        assertEquals(2, manager.getContentInfos().size());
        // cancelAllDownloads clears both queued entries.
        manager.cancelAllDownloads();
        assertTrue(manager.getContentInfos().isEmpty());
        manager.stopDownloader();
        try {
            // The second stop throws because the first left no downloader running.
            manager.stopDownloader();
            fail();
        } catch (ActiveCloakException e) {
            assertEquals("Called stopDownloader without a running downloader.", e.getMessage());
        }
    }

    @Test
    public void testDownloaderAddressesDownloadsByUrl() throws Exception {
        try {
            new TestDownloader(null);
            fail();
        } catch (Exception e) {
            // The agent could not be made, and the downloader says so.
        }
        TestDownloader downloader = new TestDownloader(activity);
        downloader.startDownloader("downloads");
        String slow = Host.url(server, "/file/slow5000");
        Host.gate = new CountDownLatch(1);
        downloader.queueDownload("movie", ActiveCloakUrlType.HLS, slow, 0, "");
        // Pauses once more than 80 percent has arrived, with the rest still held by the gate.
        waitFor(() -> downloader.getPercentComplete(slow) > 80);
        downloader.pauseDownload(slow);
        // The rest arrives while paused: the download stays paused.
        Host.gate.countDown();
        waitFor(() -> new File(activity.getFilesDir(), "movie").length() == 5000);
        // Bytes that arrive while paused finish the file, but the download stays paused and
        // incomplete until it is resumed.
        assertTrue(downloader.isPaused(slow));
        assertFalse(downloader.isCompleted(slow));
        downloader.resumeDownload(slow);
        assertFalse(downloader.isPaused(slow));
        waitFor(() -> downloader.isCompleted(slow));
        // After completion, the percentage for the URL reads 0 again.
        assertEquals(0, downloader.getPercentComplete(slow), 0);
        assertEquals(5000, new File(activity.getFilesDir(), "movie").length());

        // Cancelling by URL cancels every entry with it; a read that returns after the cancel lists nothing again.
        Host.gate = new CountDownLatch(1);
        downloader.queueDownload("again", ActiveCloakUrlType.HLS, slow, 0, "");
        waitFor(() -> downloader.getPercentComplete(slow) > 80);
        downloader.queueDownload("again too", ActiveCloakUrlType.HLS, slow, 0, "");
        downloader.cancelDownload(slow);
        assertTrue(downloader.isCompleted(slow));
        Host.gate.countDown();
        // Once the gate is released, the late read leaves no file named "again".
        waitFor(() -> !new File(activity.getFilesDir(), "again").exists());
        assertTrue(downloader.isCompleted(slow));
        Host.gate = new CountDownLatch(1);
        downloader.queueDownload("more", ActiveCloakUrlType.HLS, slow, 0, "");
        // Cancelling and stopping before the gate opens still leaves no file named "more".
        downloader.cancelAllDownloads();
        downloader.stopDownloader();
        Host.gate.countDown();
        waitFor(() -> !new File(activity.getFilesDir(), "more").exists());
    }
}
