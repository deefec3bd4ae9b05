/*
 * Turns the stored log-level setting into a localized label, for INFO and NOTICE only; any other
 * stored value gives an empty string.
 */
package org.torlelor.android.util;

import android.content.Context;

import org.torlelor.android.C1.R;
import org.torlelor.android.service.util.Prefs;

public class DataUtil {

    public static String logLevelDescriptionProvider(Context context) {
        switch (Prefs.getSetting("pref_log_level_title")) {
            case "INFO":
                return context.getString(R.string.info);
            case "NOTICE":
                return context.getString(R.string.notice);
        }
        return "";
    }


}
