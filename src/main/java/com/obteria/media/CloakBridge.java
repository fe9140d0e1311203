/*
 * Loads the first native library that links from an ordered list of candidate names, built from
 * the Android release and the CPU architecture read from /proc/cpuinfo, and only then sets the
 * static asset settings. installAssets uses those settings to copy bundled assets into the app's
 * files directory, with a small marker file that decides whether a full recopy is due, and ends by
 * passing the directory path and a Build-derived fingerprint to the native method a. The other
 * instance methods hand their arguments straight to one private native method each, sometimes
 * filling fixed null or length arguments.
 */
package com.obteria.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Native bridge layer for ActiveCloak. Loads the shared library and provides
// wrappers for the native methods. Internal use only.
final class CloakBridge {

    static {
        // Names are tried most specific first: every ABI with the release tag under cws_ps, then
        // plain cws_ps, then the same pattern under cws. For example, a 4.1 release on an
        // architecture-7 CPU with neon tries cws_ps_jb_armv7, cws_ps_jb_armv6, cws_ps_jb_armv5,
        // cws_ps, cws_jb_armv7 and so on down to cws. On a 5.x release the tag is empty, giving
        // names such as cws_ps__armv7.
        String[] cpuAbis = getCpuAbiCandidates();
        List<String> libNames = new ArrayList<String>();
        for (String cpu : cpuAbis) {
            libNames.add("cws_ps_" + getAndroidVersionTag() + "_" + cpu);
        }
        libNames.add("cws_ps");
        for (String cpu : cpuAbis) {
            libNames.add("cws_" + getAndroidVersionTag() + "_" + cpu);
        }
        libNames.add("cws");

        boolean loaded = false;
        // The loop stops at the first name that loads; each UnsatisfiedLinkError only moves on to
        // the next name.
        for (String lib : libNames) {
            try {
                System.loadLibrary(lib);
                loaded = true;
                break;
            } catch (UnsatisfiedLinkError e) {
                // try next
            }
        }
        // With no library loaded, the error leaves the static initializer, so class initialisation
        // fails and the field assignments below never run.
        if (!loaded) {
            throw new UnsatisfiedLinkError();
        }
        // These assignments hold only because the field declarations at the end of the class carry
        // no initializers; adding one there would overwrite these values, since static
        // initializers run in source order.
        dataDir = "data";
        versionBytes = new byte[]{ 0x02, 0x00, 0x00, 0x00 };
        versionFileName = "ac_version.$$$";
    }

    // Maps Android version to a codename tag (used in library selection).
    static String getAndroidVersionTag() {
        // The "4.0" test must stay ahead of "4.", so "4.0.4" yields "is" while "4.4" yields "jb".
        // Any other release, such as "5.1" or "10", yields an empty tag.
        String release = Build.VERSION.RELEASE.toLowerCase();
        String tag = "";
        if (release.startsWith("2.")) {
            tag = "fr";
        } else if (release.startsWith("3.")) {
            tag = "hc";
        } else if (release.startsWith("4.0")) {
            tag = "is";
        } else if (release.startsWith("4.")) {
            tag = "jb";
        }
        return tag;
    }

    // Parses a value from /proc/cpuinfo.
    private static String findProcValue(String cpuInfo, String key) {
        // The key must follow a newline, so a key on the very first line of the text is not
        // matched. The tab form "key\t: " is tried before "key: ".
        String searchKey = "\n" + key + "\t: ";
        int start = cpuInfo.indexOf(searchKey);
        if (start < 0) {
            searchKey = "\n" + key + ": ";
            start = cpuInfo.indexOf(searchKey);
            if (start < 0) {
                return null;
            }
        }
        // The value runs from just after the separator to the next newline. For example,
        // "\nFeatures\t: swp half neon\n" gives "swp half neon".
        start += searchKey.length();
        int end = cpuInfo.indexOf("\n", start);
        return cpuInfo.substring(start, end);
    }

    // Reads /proc/cpuinfo by running cat.
    private static String readCpuInfo() {
        // If cat cannot start or reading fails, the stack trace is printed and whatever was read
        // so far is returned, possibly "". With empty text no key matches, so no ABI candidates
        // are listed.
        String result = "";
        try {
            String[] cmd = { "cat", "/proc/cpuinfo" };
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Process proc = builder.start();
            InputStream io = proc.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = io.read(buffer)) != -1) {
                // Each chunk goes to standard output as well as into the result, and each is
                // decoded separately with the platform default charset.
                System.out.println(new String(buffer, 0, count));
                result += new String(buffer, 0, count);
            }
            io.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Determines which CPU ABI libraries to try, from most specific to most generic.
    static String[] getCpuAbiCandidates() {
        String cpuInfo = readCpuInfo();
        String arch = findProcValue(cpuInfo, "CPU architecture");
        String features = findProcValue(cpuInfo, "Features");

        String[] candidates = new String[0];
        // A "7" architecture only lists armv7 when "neon" appears in Features; otherwise it drops
        // to armv6 and armv5. Any other architecture, or none (x86), lists no candidates, so only
        // the untagged names are tried.
        if (arch == null) {
            return candidates;
        } else if (arch.startsWith("7")) {
            if (features.contains("neon")) {
                candidates = new String[]{ "armv7", "armv6", "armv5" };
            } else {
                candidates = new String[]{ "armv6", "armv5" };
            }
        } else if (arch.startsWith("6")) {
            candidates = new String[]{ "armv6", "armv5" };
        } else if (arch.startsWith("5")) {
            candidates = new String[]{ "armv5" };
        }
        return candidates;
    }

    // Builds a device fingerprint from Build properties.
    String buildFingerprint(Context context) {
        // The result is "IR" plus 13 digits, each the last decimal digit of one Build field's
        // length, in the order listed. For example, a BRAND of "google" (6 characters) gives 6 in
        // the second digit, and a MODEL of 12 characters gives 2 in the ninth.
        return "IR"
                + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10)
                + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10)
                + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10);
    }

    // Copies bundled assets to the private files directory. Detects version
    // mismatches, then initialises the native layer.
    void installAssets(Context context) throws ActiveCloakException, IOException {
        AssetManager assets = context.getAssets();
        // The asset list is copied into a growable list because jac_store.dat is appended to it
        // further down.
        List<String> files = new ArrayList<String>(Arrays.asList(assets.list(dataDir)));
        File outputDir = context.getFilesDir();
        boolean needsInstall = false;

        File versionFile = new File(outputDir, versionFileName);
        // The whole marker file is read and compared with versionBytes. Any difference in content
        // or length, or a missing file, forces a full install.
        if (versionFile.exists()) {
            FileInputStream fis = new FileInputStream(versionFile);
            byte[] current = new byte[(int) versionFile.length()];
            fis.read(current);
            needsInstall = !Arrays.equals(current, versionBytes);
            fis.close();
        } else {
            needsInstall = true;
        }

        if (needsInstall) {
            // The marker is rewritten before any asset is copied. If this call stops partway, a
            // later call treats the install as current and recopies only missing files and the acv
            // and jac_store names.
            FileOutputStream fos = new FileOutputStream(versionFile);
            fos.write(versionBytes);
            fos.close();

            // Remove stale device store
            File devicestore = new File(outputDir, "devicestore.hds");
            // On a full install the existing devicestore.hds is removed, so the native layer
            // starts without it.
            if (devicestore.exists()) {
                devicestore.delete();
            }
        }

        // jac_store.dat is looked up at the asset root, not under dataDir, and is skipped without
        // error when the app does not bundle it.
        files.add("jac_store.dat");
        for (String fileName : files) {
            File destFile = new File(outputDir, fileName);
            // When the marker matches, an existing file is kept unless its name contains "acv" or
            // "jac_store"; those are recopied on every call. A file that is not yet present is
            // always copied.
            if (!needsInstall && destFile.exists()
                    && !fileName.contains("acv")
                    && !fileName.contains("jac_store")) {
                continue;
            }
            InputStream in = null;
            byte[] buffer = new byte[1024];
            int count = 0;
            if (fileName.contains("jac_store")) {
                try {
                    in = assets.open(fileName);
                } catch (IOException e) {
                    continue;
                }
            } else {
                in = assets.open(dataDir + "/" + fileName);
            }
            // FileOutputStream truncates any existing file, so each copy replaces the previous
            // contents in full.
            FileOutputStream out = new FileOutputStream(destFile);
            // The loop copies 1024-byte chunks and ends when read returns -1, meaning end of
            // stream.
            while ((count = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        }
        // The native call comes only after every copy has finished and receives the absolute
        // files-directory path along with the fingerprint.
        String fp = buildFingerprint(context);
        a(context.getFilesDir().getAbsolutePath(), fp);
    }

    private native void a(String path, String fp) throws ActiveCloakException;
    void ensureInitialized() throws ActiveCloakException {
        e();
    }

    private native void e() throws ActiveCloakException;
    String getVersionString() throws ActiveCloakException {
        return f();
    }

    private native String f() throws ActiveCloakException;
    String getDeviceId(LicenseCallback callback, LicenseSession session) throws ActiveCloakException {
        return t(callback, session);
    }

    private native String t(LicenseCallback callback, LicenseSession session) throws ActiveCloakException;
    /**
     * This wrapper, disposeSession and setOption call natives that declare no checked exception,
     * so callers need no try block for them.
     */
    void deleteLicenseStore() {
        h();
    }

    private native void h();
    void reset() throws ActiveCloakException {
        j();
    }

    private native void j() throws ActiveCloakException;
    void finish() throws ActiveCloakException {
        l();
    }

    private native void l() throws ActiveCloakException;
    void provision(byte[] data) throws ActiveCloakException {
        // With null data, zero is passed for both int arguments. Otherwise the array length is
        // passed for both.
        y(data, (data != null) ? data.length : 0, (data != null) ? data.length : 0);
    }

    private native void y(byte[] data, int off, int len) throws ActiveCloakException;
    String getProvisioningData() throws ActiveCloakException {
        return v();
    }

    private native String v() throws ActiveCloakException;
    boolean isProvisioned() throws ActiveCloakException {
        return z();
    }

    private native boolean z() throws ActiveCloakException;
    void perfReport(boolean reset) throws ActiveCloakException {
        p(reset);
    }

    private native void p(boolean reset) throws ActiveCloakException;
    void processUrlResponse(long sessionId, byte[] response) throws ActiveCloakException {
        // With a null response, zero is passed for both length arguments.
        u(sessionId, response, (response == null) ? 0 : response.length, (response == null) ? 0 : response.length);
    }

    private native void u(long sessionId, byte[] response, int off, int len) throws ActiveCloakException;
    SessionToken openSession(String url, DataListener dataListener, EventListener evtListener, String sessionData) throws ActiveCloakException {
        // Both user-data slots of x are filled with null, so listeners get no per-call user object
        // from this path.
        return x(url, dataListener, null, evtListener, null, sessionData);
    }

    /**
     * This overload passes null for both user-data slots of d and forwards header as its last
     * argument.
     */
    public void acquireLicense(String url, DataListener dataListener, EventListener evtListener, String header) throws ActiveCloakException {
        d(url, dataListener, null, evtListener, null, header);
    }

    private native void d(String url, DataListener dataListener, Object userData, EventListener evtListener, Object userData2, String header) throws ActiveCloakException;
    /**
     * Three string arguments go to r in the order received, with null user data between the
     * listeners.
     */
    public void acquireLicense(String requestUrl, String url, String header, DataListener dataListener, EventListener evtListener, String parameters) throws ActiveCloakException {
        r(requestUrl, url, header, dataListener, null, evtListener, null, parameters);
    }

    private native void r(String requestUrl, String url, String header, DataListener dataListener, Object userData, EventListener evtListener, Object userData2, String parameters) throws ActiveCloakException;
    private native SessionToken x(String url, DataListener dataListener, Object userData, EventListener evtListener, Object userData2, String sessionData) throws ActiveCloakException;

    /**
     * The user-data slot is passed as null.
     */
    void sendUrlRequest(long sessionId, String url, String header, byte[] body) throws ActiveCloakException {
        // body must not be null; its length is read here before the native call.
        m(sessionId, null, url, header, body, body.length, body.length);
    }

    private native void m(long sessionId, Object userData, String url, String header, byte[] body, int off, int len) throws ActiveCloakException;
    /**
     * int and long values use separate natives, q and qq, so callers pick the setter that matches
     * the value's type.
     */
    void setIntParam(int number, int value) throws ActiveCloakException {
        q(number, value);
    }

    void setLongParam(int number, long value) throws ActiveCloakException {
        qq(number, value);
    }

    private native void qq(int number, long value) throws ActiveCloakException;
    private native void q(int number, int value) throws ActiveCloakException;
    /**
     * Reads go through w and ww, matching the int and long setters above.
     */
    int getIntParam(int number) throws ActiveCloakException {
        return w(number);
    }

    private native int w(int number) throws ActiveCloakException;
    long getLongParam(int number) throws ActiveCloakException {
        return ww(number);
    }

    private native long ww(int number) throws ActiveCloakException;
    void setOption(int number, long value) {
        b(number, value);
    }

    private native void b(int number, long value);
    /**
     * releaseSession can throw the checked exception, whereas disposeSession cannot.
     */
    void releaseSession(long sessionId) throws ActiveCloakException {
        c(sessionId);
    }

    private native void c(long sessionId) throws ActiveCloakException;
    void disposeSession(long sessionId) {
        s(sessionId);
    }

    private native void s(long sessionId);
    int getSessionStatus(long sessionId) throws ActiveCloakException {
        return g(sessionId);
    }

    private native int g(long sessionId) throws ActiveCloakException;
    long getDuration(long sessionId) throws ActiveCloakException {
        return i(sessionId);
    }

    private native long i(long sessionId) throws ActiveCloakException;
    long getPosition(long sessionId) throws ActiveCloakException {
        return k(sessionId);
    }

    private native long k(long sessionId) throws ActiveCloakException;
    boolean isActive(long sessionId) throws ActiveCloakException {
        return n(sessionId);
    }

    private native boolean n(long sessionId) throws ActiveCloakException;
    ActiveCloakOutputRestrictions getOutputRestrictions(long sessionId) throws ActiveCloakException {
        return o(sessionId);
    }

    private native ActiveCloakOutputRestrictions o(long sessionId) throws ActiveCloakException;
    String getContentHeader(String url) throws ActiveCloakException {
        return aa(url);
    }

    private native String aa(String url) throws ActiveCloakException;
    ActiveCloakContentHeaderInfo getContentHeaderInfo(String url) throws ActiveCloakException {
        return ab(url);
    }

    private native ActiveCloakContentHeaderInfo ab(String url) throws ActiveCloakException;
    int deleteLicense(String keyId) throws ActiveCloakException {
        return ac(keyId);
    }

    private native int ac(String keyId) throws ActiveCloakException;
    void setEventListener(EventListener evtListener) throws ActiveCloakException {
        ad(evtListener, null);
    }

    private native void ad(EventListener evtListener, Object userData) throws ActiveCloakException;
    void cancelCleanLicenseStore() throws ActiveCloakException {
        af();
    }

    private native void af() throws ActiveCloakException;
    ActiveCloakContentLicenseRights getLicenseRights(String keyId, int rightsType) throws ActiveCloakException {
        return ae(keyId, rightsType);
    }

    private native ActiveCloakContentLicenseRights ae(String keyId, int rightsType) throws ActiveCloakException;
    /**
     * The native result comes back as a ResultCode object and not as a bare int.
     */
    ResultCode startDownloader(String url, PlaybackListener listener) throws ActiveCloakException {
        return ag(url, listener);
    }

    private native ResultCode ag(String url, PlaybackListener listener) throws ActiveCloakException;
    void stopDownloader(int downloaderId) throws ActiveCloakException {
        ah(downloaderId);
    }

    private native void ah(int downloaderId) throws ActiveCloakException;
    /**
     * The boolean from ai is returned unchanged to the caller.
     */
    boolean queueDownload(int downloaderId, String contentId, long urlType, String url, long options, String tags) throws ActiveCloakException {
        return ai(downloaderId, contentId, urlType, url, options, tags);
    }

    private native boolean ai(int downloaderId, String contentId, long urlType, String url, long options, String tags) throws ActiveCloakException;
    void cancelDownload(int downloaderId, String contentId) throws ActiveCloakException {
        aj(downloaderId, contentId);
    }

    private native void aj(int downloaderId, String contentId) throws ActiveCloakException;
    void cancelAllDownloads(int downloaderId) throws ActiveCloakException {
        ak(downloaderId);
    }

    private native void ak(int downloaderId) throws ActiveCloakException;
    void pauseDownload(int downloaderId, String contentId) throws ActiveCloakException {
        al(downloaderId, contentId);
    }

    private native void al(int downloaderId, String contentId) throws ActiveCloakException;
    void resumeDownload(int downloaderId, String contentId) throws ActiveCloakException {
        am(downloaderId, contentId);
    }

    private native void am(int downloaderId, String contentId) throws ActiveCloakException;
    void setSelectedAudioLocale(long sessionId, String locale) throws ActiveCloakException {
        an(sessionId, locale);
    }

    private native void an(long sessionId, String locale) throws ActiveCloakException;
    String getSelectedAudioLocale(long sessionId) throws ActiveCloakException {
        return ao(sessionId);
    }

    private native String ao(long sessionId) throws ActiveCloakException;
    /**
     * A raw List is returned; its element type is whatever the native side fills in.
     */
    List getAvailableAudioOptions(long sessionId) throws ActiveCloakException {
        return ap(sessionId);
    }

    private native List ap(long sessionId) throws ActiveCloakException;
    /**
     * These three statics have no initializers and are assigned only in the static block, after a
     * library has loaded.
     */
    private static String dataDir;
    private static byte[] versionBytes;
    private static String versionFileName;
}
