/*
 * Pins the pure helpers in AppUtils and DateConverter: strict date parsing, unsigned day
 * differences, digit conversion in both directions, traffic formatting and download file names.
 */
package org.torlelor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torlelor.android.C1.R;

/**
 * The date, number and traffic rules that registration and the home screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void datesAreStrictAndDayDifferencesAreUnsigned() {
        // Month 20 is rejected, and so is a one-digit month, so parsing requires a valid two-digit
        // month.
        assertNull(AppUtils.parseDate("2015-20-13"));
        assertNull(AppUtils.parseDate("2015-1-13"));
        assertEquals(7, AppUtils.diffBetweenDates("2026-12-10", "2026-12-17"));
        assertEquals(7, AppUtils.diffBetweenDates("2026-12-17", "2026-12-10"));
        // An empty date gives 0 rather than failing.
        assertEquals(0, AppUtils.diffBetweenDates("", "2026-12-17"));
        // The Iranian calendar shown for an expiry date: Nowruz 1400.
        assertEquals("1400/1/1", new DateConverter("2021-03-21").getIranianDate());
    }

    @Test
    public void digitsConvertBothWays() {
        assertEquals("۱۴۰۰/۱/۱", AppUtils.convertToPersianNumbers("1400/1/1"));
        assertEquals("2026-12-17", AppUtils.convertPersianToEnglish("۲۰۲۶-۱۲-۱۷"));
        // Both Persian and Arabic-Indic digits convert back to ASCII.
        assertEquals("2026-12-17", AppUtils.convertPersianToEnglish("٢٠٢٦-١٢-١٧"));
    }

    @Test
    public void trafficSwitchesUnitAtAMillionBytes() {
        Context context = RuntimeEnvironment.getApplication();
        // 999,999 / 1024 ≈ 976.6, shown as 977, so the speed is rounded, not truncated. One more
        // byte reaches 1,000,000 and switches the unit.
        assertEquals("977 " + context.getString(R.string.kbps), AppUtils.formatSpeed(context, 999_999));
        assertEquals("1 " + context.getString(R.string.mbps), AppUtils.formatSpeed(context, 1_000_000));
        // 2 × 1024 × 1024 bytes is shown as 2 in the megabyte unit.
        assertEquals("2 " + context.getString(R.string.mb), AppUtils.formatTotal(context, 2 * 1024 * 1024));
    }

    @Test
    public void downloadNameAlwaysEndsInApk() throws Exception {
        assertEquals("robogam-3.0.1.apk", AppUtils.downloadVersionName(new URL("http://127.0.0.1/v/robogam-3.0.1.apk")));
        // The last path segment is used as the name, and ".apk" is appended when it is missing.
        assertEquals("latest.apk", AppUtils.downloadVersionName(new URL("http://127.0.0.1/v/latest")));
    }
}
