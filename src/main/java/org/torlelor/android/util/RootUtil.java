/*
 * Guesses whether the device is rooted from the build tags and from su files at fixed paths,
 * returning at the first hit.
 */
package org.torlelor.android.util;

import android.os.Build;

import java.io.File;

public class RootUtil {
    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * A test-keys build or an su binary in a usual place counts as rooted.
     */
    public static boolean isDeviceRooted() {
        // Checked first, so a test-keys build never touches the file system.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is tested; a file at the path counts even if it can't be run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
