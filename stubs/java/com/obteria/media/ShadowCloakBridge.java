// Stand-in for the native DRM core (libcws_ps / libcws) that CloakBridge loads, which cannot be had.
// A Robolectric shadow of CloakBridge: it is the development (pass stub) library, so its version
// string says "PASS STUB". Its state is process-wide, as a native library's is. It reads content as
// HLS playlists (#EXT-X-KEY: the DRM header, URI: the license server, KEYID: the key ID;
// #EXT-X-MEDIA:TYPE=AUDIO: the audio options), keeps licenses in memory by key ID, sends license
// requests over HTTP and downloads content into the files directory on a worker thread.
package com.obteria.media;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(CloakBridge.class)
public class ShadowCloakBridge {
    private static final String logTag = "ActiveCloakCore";
    private static final String DEVICE_STORE = "devicestore.hds";

    private static class Session {
        long id;
        String keyId;
        EventListener events;
        List<String[]> audio = new ArrayList<String[]>();
        String audioLocale;
        DisplayManager.DisplayListener displays;
    }

    private static class Download {
        String contentId;
        int urlType;
        String url;
        volatile boolean paused;
        volatile boolean cancelled;
        volatile float percent;
        volatile long total;
        volatile long done;
    }

    private static class Downloader {
        PlaybackListener listener;
        final Map<String, Download> items = new LinkedHashMap<String, Download>();
        Thread worker;
        volatile boolean stopped;
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static String filesDir;
    private static String fingerprint = "";
    private static byte[] provisioning;
    private static final Map<Integer, Long> params = new HashMap<Integer, Long>();
    private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private static long nextSessionId = 1;
    private static long latestSessionId = 0;
    private static final Map<String, byte[]> licenses = new LinkedHashMap<String, byte[]>();
    private static final Map<Integer, Downloader> downloaders = new HashMap<Integer, Downloader>();
    private static int nextDownloaderId = 1;
    private static Runnable cleanPass;
    private static long perfSince = SystemClock.uptimeMillis();
    private static int perfSessions;
    private static int perfLicenses;

    @Resetter
    public static synchronized void reset() {
        for (Downloader downloader : downloaders.values()) {
            stopDownloader(downloader);
        }
        downloaders.clear();
        handler.removeCallbacksAndMessages(null);
        for (Session session : sessions.values()) {
            unwatchDisplays(session);
        }
        filesDir = null;
        fingerprint = "";
        provisioning = null;
        params.clear();
        sessions.clear();
        licenses.clear();
        latestSessionId = 0;
        cleanPass = null;
        perfSince = SystemClock.uptimeMillis();
        perfSessions = 0;
        perfLicenses = 0;
    }

    // ---- initialisation, version, device ID, provisioning

    @Implementation
    protected void a(String path, String fp) {
        filesDir = path;
        fingerprint = fp;
    }

    @Implementation
    protected String f() {
        return "ActiveCloak Media SDK core, development library (PASS STUB)";
    }

    private static String deviceId() throws ActiveCloakException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(fingerprint.getBytes(StandardCharsets.UTF_8));
            if (provisioning != null) {
                digest.update(provisioning);
            }
            byte[] hash = digest.digest();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                id.append(String.format("%02x", hash[i]));
            }
            return id.toString();
        } catch (Exception e) {
            throw new ActiveCloakException(e.toString());
        }
    }

    /** Keeps the device ID in the device store; a change is reported as (new ID, previous ID). */
    @Implementation
    protected String t(LicenseCallback action, LicenseSession session) throws ActiveCloakException {
        String id = deviceId();
        File store = new File(filesDir, DEVICE_STORE);
        try {
            String previous = store.exists() ? new String(readAll(new FileInputStream(store)), StandardCharsets.UTF_8) : null;
            if (!id.equals(previous)) {
                OutputStream out = new FileOutputStream(store);
                out.write(id.getBytes(StandardCharsets.UTF_8));
                out.close();
                if (previous != null) {
                    action.notifyLicense(session, id, previous);
                }
            }
        } catch (IOException e) {
            throw new ActiveCloakException(e.toString());
        }
        return id;
    }

    @Implementation
    protected void y(byte[] data, int off, int len) {
        provisioning = (data == null || len == 0) ? null : Arrays.copyOf(data, len);
    }

    @Implementation
    protected boolean z() {
        return provisioning != null;
    }

    @Implementation
    protected String v() throws ActiveCloakException {
        String block = "fingerprint=" + fingerprint + ";deviceId=" + deviceId();
        return Base64.getEncoder().encodeToString(block.getBytes(StandardCharsets.UTF_8));
    }

    // ---- parameters and performance report

    @Implementation
    protected void q(int number, int value) {
        params.put(number, (long) value);
    }

    @Implementation
    protected void qq(int number, long value) {
        params.put(number, value);
    }

    @Implementation
    protected void b(int number, long value) {
        params.put(number, value);
    }

    @Implementation
    protected void p(boolean reset) {
        if (reset) {
            perfSince = SystemClock.uptimeMillis();
            perfSessions = 0;
            perfLicenses = 0;
        } else {
            Log.i(logTag, "Performance report: " + perfSessions + " sessions, " + perfLicenses + " licenses in "
                    + (SystemClock.uptimeMillis() - perfSince) + " ms");
        }
    }

    // ---- content

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static InputStream openContent(String url) throws IOException {
        if (url.matches("^[a-zA-Z]+:.*")) {
            return new URL(url).openStream();
        }
        return new FileInputStream(url);
    }

    private static List<String> readPlaylist(String url) throws ActiveCloakException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openContent(url), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
            reader.close();
            return lines;
        } catch (IOException e) {
            throw new ActiveCloakException("Content not readable: " + url);
        }
    }

    private static String attribute(String line, String name) {
        for (String part : line.substring(line.indexOf(':') + 1).split(",(?=[A-Z-]+=)")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static String keyLine(List<String> playlist) {
        for (String line : playlist) {
            if (line.startsWith("#EXT-X-KEY:")) {
                return line;
            }
        }
        return null;
    }

    @Implementation
    protected String aa(String url) throws ActiveCloakException {
        String key = keyLine(readPlaylist(url));
        return key == null ? null : key.substring("#EXT-X-KEY:".length());
    }

    @Implementation
    protected ActiveCloakContentHeaderInfo ab(String url) throws ActiveCloakException {
        String key = keyLine(readPlaylist(url));
        return key == null ? null : new ActiveCloakContentHeaderInfo(attribute(key, "KEYID"), attribute(key, "URI"));
    }

    // ---- sessions and license acquisition

    private static void event(Session session, ActiveCloakEventType type, int result1, String text) {
        if (session != null && session.events != null) {
            session.events.onEventCode(session.id, type.getValue(), null,
                    new MediaEventData(type.getValue(), result1, 0, 0, text));
        }
    }

    /**
     * Opens a session for the content. A license challenge goes to the data listener when the content
     * names a key whose license is not held (always when forced); without provisioning data only
     * PROVISION_NEEDED is reported.
     */
    private static long open(String contentUrl, String licenseUrl, String header, String data,
            DataListener dataListener, EventListener events, boolean force) throws ActiveCloakException {
        List<String> playlist = readPlaylist(contentUrl);
        Session session = new Session();
        session.events = events;
        long id = nextSessionId++;
        session.id = id;
        sessions.put(id, session);
        latestSessionId = id;
        perfSessions++;
        for (String line : playlist) {
            if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
                String[] option = { attribute(line, "NAME"), attribute(line, "LANGUAGE") };
                session.audio.add(option);
                if (session.audioLocale == null || "YES".equals(attribute(line, "DEFAULT"))) {
                    session.audioLocale = option[1];
                }
            }
        }
        String key = keyLine(playlist);
        if (key == null) {
            return id;
        }
        session.keyId = attribute(key, "KEYID");
        if (provisioning == null) {
            event(session, ActiveCloakEventType.PROVISION_NEEDED, 0, ActiveCloakEventType.PROVISION_NEEDED.toString());
            return id;
        }
        if (force || !licenses.containsKey(session.keyId)) {
            String challenge = "<LicenseChallenge><KeyId>" + session.keyId + "</KeyId><DeviceId>" + deviceId()
                    + "</DeviceId><Session>" + id + "</Session><Data>" + (data == null ? "" : data) + "</Data></LicenseChallenge>";
            int result = dataListener.dispatchData(id, null, licenseUrl != null ? licenseUrl : attribute(key, "URI"),
                    header, challenge.getBytes(StandardCharsets.UTF_8), 0, 0);
            if (result != 0) {
                throw new ActiveCloakException(result);
            }
        }
        return id;
    }

    @Implementation
    protected void d(String url, DataListener dataListener, Object userData, EventListener evtListener, Object userData2,
            String header) throws ActiveCloakException {
        open(url, null, header, null, dataListener, evtListener, true);
    }

    @Implementation
    protected void r(String requestUrl, String url, String header, DataListener dataListener, Object userData,
            EventListener evtListener, Object userData2, String parameters) throws ActiveCloakException {
        open(url, requestUrl, header, parameters, dataListener, evtListener, true);
    }

    /**
     * The session's token is the URL the engine plays; its expiry slot carries the session id. The
     * output restriction is enforced for the session's life: at open when an external display is
     * attached, and whenever one is added until the session is disposed.
     */
    @Implementation
    protected SessionToken x(String url, DataListener dataListener, Object userData, EventListener evtListener,
            Object userData2, String sessionData) throws ActiveCloakException {
        long id = open(url, null, null, sessionData, dataListener, evtListener, false);
        final Session session = sessions.get(id);
        if (externalDisplayAttached()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    event(session, ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED, 0, "");
                }
            });
        }
        session.displays = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                event(session, ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED, 0, "");
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        displayManager().registerDisplayListener(session.displays, handler);
        return new SessionToken(url, id);
    }

    @Implementation
    protected void s(long sessionId) {
        Session session = sessions.remove(sessionId);
        if (session != null) {
            unwatchDisplays(session);
        }
    }

    private static void unwatchDisplays(Session session) {
        if (session.displays != null) {
            displayManager().unregisterDisplayListener(session.displays);
        }
    }

    private static Session session(long sessionId) throws ActiveCloakException {
        Session session = sessions.get(sessionId == 0 ? latestSessionId : sessionId);
        if (session == null) {
            throw new ActiveCloakException(4124);
        }
        return session;
    }

    private static void storeLicense(Session session, byte[] license) {
        licenses.put(session.keyId, license);
        perfLicenses++;
        event(session, ActiveCloakEventType.LICENSE_UPDATED, 0, session.keyId);
    }

    /** POSTs the challenge to the license server and stores its answer as the session's license. */
    @Implementation
    protected void m(long sessionId, Object userData, String url, String header, byte[] body, int off, int len)
            throws ActiveCloakException {
        Session session = session(sessionId);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (header != null && header.contains(":")) {
                connection.setRequestProperty(header.substring(0, header.indexOf(':')).trim(),
                        header.substring(header.indexOf(':') + 1).trim());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body, 0, len);
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                event(session, ActiveCloakEventType.HTTP_INVALID_RESULT_ERROR, status, url);
                return;
            }
            storeLicense(session, readAll(connection.getInputStream()));
        } catch (UnknownHostException e) {
            event(session, ActiveCloakEventType.HOST_NOT_FOUND_ERROR, 0, url);
        } catch (ConnectException e) {
            event(session, ActiveCloakEventType.HTTP_CONNECT_FAILED_ERROR, 0, url);
        } catch (IOException e) {
            event(session, ActiveCloakEventType.HTTP_SEND_REQUEST_ERROR, 0, url);
        }
    }

    @Implementation
    protected void u(long sessionId, byte[] data, int off, int len) throws ActiveCloakException {
        Session session = session(sessionId);
        if (len == 0) {
            event(session, ActiveCloakEventType.LICENSE_UPDATE_FAILED, 0, session.keyId);
        } else {
            storeLicense(session, Arrays.copyOf(data, len));
        }
    }

    // ---- license store

    @Implementation
    protected ActiveCloakContentLicenseRights ae(String keyId, int rightType) {
        return new ActiveCloakContentLicenseRights(keyId, licenses.containsKey(keyId));
    }

    @Implementation
    protected int ac(String keyId) {
        return licenses.remove(keyId) != null ? 0 : ActiveCloakEventType.DRM_LICENSE_NOT_FOUND.getValue();
    }

    @Implementation
    protected void h() {
        licenses.clear();
    }

    /** With parameter 18 above 0, visits each license, that many ms apart, reporting the progress. */
    @Implementation
    protected void ad(final EventListener listener, Object userData) {
        Long pause = params.get(18);
        if (pause == null || pause <= 0) {
            return;
        }
        handler.removeCallbacks(cleanPass);
        final List<String> keys = new ArrayList<String>(licenses.keySet());
        cleanPass = new Runnable() {
            int done = 0;

            @Override
            public void run() {
                done = Math.min(done + 1, keys.size());
                int percent = keys.isEmpty() ? 100 : done * 100 / keys.size();
                listener.onEventCode(0, ActiveCloakEventType.DRM_MAINTENANCE_PROGRESS.getValue(), null,
                        new MediaEventData(ActiveCloakEventType.DRM_MAINTENANCE_PROGRESS.getValue(), done, keys.size(), percent, ""));
                if (done < keys.size()) {
                    Long next = params.get(18);
                    handler.postDelayed(this, next == null || next <= 0 ? 0 : next);
                }
            }
        };
        handler.postDelayed(cleanPass, pause);
    }

    @Implementation
    protected void af() {
        handler.removeCallbacks(cleanPass);
        cleanPass = null;
    }

    // ---- audio options and output restrictions

    @Implementation
    protected void an(long sessionId, String locale) throws ActiveCloakException {
        Session session = session(sessionId);
        for (String[] option : session.audio) {
            if (option[1] != null && option[1].equals(locale)) {
                if (!locale.equals(session.audioLocale)) {
                    session.audioLocale = locale;
                    event(session, ActiveCloakEventType.AUDIOLANGUAGE_CHANGED, 0, locale);
                }
                return;
            }
        }
        throw new ActiveCloakException("No audio option for " + locale);
    }

    @Implementation
    protected String ao(long sessionId) throws ActiveCloakException {
        return session(sessionId).audioLocale;
    }

    @Implementation
    protected List ap(long sessionId) throws ActiveCloakException {
        List<ActiveCloakAudioOption> options = new ArrayList<ActiveCloakAudioOption>();
        for (String[] option : session(sessionId).audio) {
            options.add(new ActiveCloakAudioOption(option[0], option[1]));
        }
        return options;
    }

    private static DisplayManager displayManager() {
        return (DisplayManager) RuntimeEnvironment.getApplication().getSystemService("display");
    }

    private static boolean externalDisplayAttached() {
        return displayManager().getDisplays().length > 1;
    }

    @Implementation
    protected ActiveCloakOutputRestrictions o(long sessionId) throws ActiveCloakException {
        session(sessionId);
        return new ActiveCloakOutputRestrictions(externalDisplayAttached());
    }

    // ---- downloader

    private static void report(Downloader downloader, Download item, ActiveCloakContentInfo.ActiveCloakDownloadState state) {
        downloader.listener.onPlaybackInfo(item.contentId, item.urlType, item.url, state.name(), state.getCode(),
                item.percent, item.total, item.done, 0, 0);
    }

    @Implementation
    protected ResultCode ag(String url, PlaybackListener listener) {
        synchronized (ShadowCloakBridge.class) {
            Downloader downloader = new Downloader();
            downloader.listener = listener;
            int id = nextDownloaderId++;
            downloaders.put(id, downloader);
            return new ResultCode(id);
        }
    }

    private static Downloader downloader(int id) throws ActiveCloakException {
        Downloader downloader = downloaders.get(id);
        if (downloader == null) {
            throw new ActiveCloakException("No downloader " + id);
        }
        return downloader;
    }

    /** Queues a download of the URL into the files directory, under the content id. */
    @Implementation
    protected boolean ai(int id, String contentId, long urlType, String url, long options, String tags)
            throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            return queue(downloader(id), contentId, (int) urlType, url);
        }
    }

    private static boolean queue(final Downloader downloader, String contentId, int urlType, String url) {
        if (downloader.items.containsKey(contentId)) {
            return false;
        }
        Download item = new Download();
        item.contentId = contentId;
        item.urlType = urlType;
        item.url = url;
        downloader.items.put(contentId, item);
        ShadowCloakBridge.class.notifyAll();
        report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.QUEUED);
        if (downloader.worker == null) {
            downloader.worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work(downloader);
                }
            }, "ActiveCloakDownloader");
            downloader.worker.setDaemon(true);
            downloader.worker.start();
        }
        return true;
    }

    private static Download nextItem(Downloader downloader) {
        synchronized (ShadowCloakBridge.class) {
            while (!downloader.stopped) {
                for (Download item : downloader.items.values()) {
                    if (!item.paused) {
                        return item;
                    }
                }
                try {
                    ShadowCloakBridge.class.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }

    private static void work(Downloader downloader) {
        Download item;
        while ((item = nextItem(downloader)) != null) {
            File target = new File(filesDir, item.contentId.replaceAll("[^A-Za-z0-9._-]", "_"));
            try {
                InputStream in;
                if (item.url.matches("^[a-zA-Z]+:.*")) {
                    java.net.URLConnection connection = new URL(item.url).openConnection();
                    item.total = connection.getContentLengthLong();
                    in = connection.getInputStream();
                } else {
                    item.total = new File(item.url).length();
                    in = new FileInputStream(item.url);
                }
                report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.STARTED);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[4096];
                int count;
                try {
                    while (!item.cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        item.done += count;
                        item.percent = item.total > 0 ? item.done * 100f / item.total : 0;
                        // A chunk is reported only once the download is neither paused nor cancelled.
                        synchronized (ShadowCloakBridge.class) {
                            while (item.paused && !item.cancelled) {
                                ShadowCloakBridge.class.wait();
                            }
                            if (item.cancelled) {
                                break;
                            }
                            report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.DOWNLOADING);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (item.cancelled) {
                    target.delete();
                } else {
                    synchronized (ShadowCloakBridge.class) {
                        downloader.items.remove(item.contentId);
                    }
                    item.percent = 100;
                    report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.COMPLETED);
                }
            } catch (Exception e) {
                target.delete();
                synchronized (ShadowCloakBridge.class) {
                    downloader.items.remove(item.contentId);
                }
                if (!item.cancelled) {
                    report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.ERROR);
                }
            }
        }
    }

    private static void cancel(Downloader downloader, Download item) {
        item.cancelled = true;
        downloader.items.remove(item.contentId);
        report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.CANCELLED);
        ShadowCloakBridge.class.notifyAll();
    }

    private static void cancelAll(Downloader downloader) {
        for (Download item : new ArrayList<Download>(downloader.items.values())) {
            cancel(downloader, item);
        }
    }

    private static void stopDownloader(Downloader downloader) {
        cancelAll(downloader);
        downloader.stopped = true;
        ShadowCloakBridge.class.notifyAll();
    }

    private static Download item(Downloader downloader, String contentId) throws ActiveCloakException {
        Download item = downloader.items.get(contentId);
        if (item == null) {
            throw new ActiveCloakException("No download " + contentId);
        }
        return item;
    }

    @Implementation
    protected void aj(int id, String contentId) throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            Downloader downloader = downloader(id);
            cancel(downloader, item(downloader, contentId));
        }
    }

    @Implementation
    protected void ak(int id) throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            cancelAll(downloader(id));
        }
    }

    @Implementation
    protected void al(int id, String contentId) throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            Downloader downloader = downloader(id);
            Download item = item(downloader, contentId);
            item.paused = true;
            report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.PAUSED);
        }
    }

    @Implementation
    protected void am(int id, String contentId) throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            Downloader downloader = downloader(id);
            Download item = item(downloader, contentId);
            item.paused = false;
            report(downloader, item, ActiveCloakContentInfo.ActiveCloakDownloadState.RESUMED);
            ShadowCloakBridge.class.notifyAll();
        }
    }

    @Implementation
    protected void ah(int id) throws ActiveCloakException {
        synchronized (ShadowCloakBridge.class) {
            stopDownloader(downloader(id));
            downloaders.remove(id);
        }
    }
}
