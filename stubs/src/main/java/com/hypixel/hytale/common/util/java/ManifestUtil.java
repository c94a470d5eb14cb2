// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.common.util.java;

/** The running server's version, from its jar manifest. */
public final class ManifestUtil {
    private ManifestUtil() {
    }

    public static String getImplementationVersion() {
        return ManifestUtil.class.getPackage().getImplementationVersion();
    }

    public static String getPatchline() {
        return null;
    }
}
