package org.torlelor.android;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language the screens were set to, so views can tell whether to show Persian digits.
 */
public class LocaleHelper {
    private static String language = Locale.getDefault().getLanguage();

    public static void setLocale(Resources resources, String lang) {
        language = lang;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getLocale() {
        return language;
    }
}
