package org.torlelor.android.util;

import android.util.Base64;

public class CryptoUtil {

    /**
     * True for non-empty text that Base64 decodes without error.
     */
    public static boolean isBase64(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            Base64.decode(text, Base64.DEFAULT);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
