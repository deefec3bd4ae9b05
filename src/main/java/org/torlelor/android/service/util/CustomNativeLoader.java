package org.torlelor.android.service.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomNativeLoader {
    private static final String TAG = "NativeLoader";

    /**
     * Copies a binary that ships as lib*.so in the app's native library folder to destLocalFile
     * and makes it executable. A name without ".so" gets it. Returns null when the binary is absent
     * or can't be copied.
     */
    public static File loadNativeBinary(Context context, String libname, File destLocalFile) {
        String fileName = libname.endsWith(".so") ? libname : libname + ".so";
        File source = new File(context.getApplicationInfo().nativeLibraryDir, fileName);
        if (!source.exists()) {
            Log.e(TAG, "Native binary not found: " + source);
            return null;
        }
        try {
            // Written beside the target and renamed over it, so a copy that is running stays intact.
            File temp = new File(destLocalFile.getPath() + ".tmp");
            copy(new FileInputStream(source), temp);
            if (!temp.setExecutable(true) || !temp.renameTo(destLocalFile)) {
                return null;
            }
            return destLocalFile;
        } catch (IOException e) {
            Log.e(TAG, "Can't copy native binary " + source + ": " + e.getMessage());
            return null;
        }
    }

    public static void copy(InputStream in, File dest) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
