package org.torlelor.android.service.acn.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.torlelor.android.service.util.CustomNativeLoader;

/**
 * Installs the ACN binary from the native library folder, and its acn.conf and geoip from the
 * app's assets, into the given folder.
 */
public class CustomAcnResourceInstaller {
    private final Context context;
    private final File installFolder;

    public CustomAcnResourceInstaller(Context context, File installFolder) {
        this.context = context;
        this.installFolder = installFolder;
    }

    /**
     * Returns the installed binary, or null when it is not shipped.
     */
    public File installResources() throws IOException, TimeoutException {
        if (!installFolder.exists() && !installFolder.mkdirs()) {
            throw new IOException("Can't create " + installFolder);
        }
        for (String asset : new String[]{"acn.conf", "geoip"}) {
            CustomNativeLoader.copy(context.getAssets().open(asset), new File(installFolder, asset));
        }
        return CustomNativeLoader.loadNativeBinary(context, "libacn-1.12.0.android.torlelor.org.so",
                new File(installFolder, "libacn-1.12.0.android.torlelor.org.so"));
    }
}
