/*
 * Declares two static native methods, an init taking a root path and a hash string and a matching
 * uninit, each returning an int.
 */
package com.obteria.media;

public class SmoothStreamDRMManager {

    public static native int initSmoothStreamDrmManager(String fileSysRootPath, String dataLicenseHash);
    public static native int uninitSmoothStreamDrmManager();

}
