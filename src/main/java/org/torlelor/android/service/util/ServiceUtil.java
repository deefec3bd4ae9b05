/*
 * Thin helpers that let the service reuse the app's locale and digit-conversion code.
 */
package org.torlelor.android.service.util;

import android.content.Context;
import android.content.res.Resources;

import org.torlelor.android.LocaleHelper;
import org.torlelor.android.util.AppUtils;

public class ServiceUtil {

    /**
     * Sets the language of the service's resources, as the screens do for theirs.
     */
    public static void setLocale(Context context, Resources resources, String lang) {
        LocaleHelper.setLocale(resources, lang);
        // When the context's resources are another object, both get the language; when they are
        // the same object, it is set once.
        if (context.getResources() != resources) {
            LocaleHelper.setLocale(context.getResources(), lang);
        }
    }

    public static String convertPersianToEnglish(String text) {
        return AppUtils.convertPersianToEnglish(text);
    }
}
