/*
 * Static native entry points for an HLS transport-stream DRM manager, all implemented in native
 * code and none called here.
 */
package com.obteria.media;

public class HLSTsDRMManager {

    public static native int initHlsDrmManager(String fileSysRootPath, String dataLicenseHash);
    public static native int uninitHlsDrmManager();
    public static native void setCancelRead(int isCancel);
    public static native int registerRemoteFileIO(String protocol, String httpStartPes);

    private static final String logTag = "HLSTsDrmManager";

}
