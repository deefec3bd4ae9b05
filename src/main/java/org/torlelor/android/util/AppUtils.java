/*
 * Static helpers that turn byte counts and rates into localized text, check whether a cellular,
 * Wi‑Fi or Ethernet link is up, and convert digits between ASCII and Persian. They also parse and
 * compare yyyy-MM-dd dates, queue an APK download and start its install, and check the version the
 * ACN binary reports. downloadApplication records the file name, DownloadManager and download id
 * in static fields, and stop_downloadApplication reads those fields back. checkACNVersion installs
 * the binary, runs it with -v and returns an empty string only on an exact version match.
 */
package org.torlelor.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.torlelor.android.C1.R;
import org.torlelor.android.service.acn.util.CustomAcnResourceInstaller;
import org.torlelor.android.ui.ui_fragment.CustomAlertDialog;

public final class AppUtils {

    public static String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Set by downloadApplication to the file name the update is saved under in the public
     * Downloads folder; empty until then.
     */
    public static String newVersionAppName = "";
    /**
     * Computed once when the class loads from the initial DATE_FORMAT, so it is 10; parseDate
     * rejects input of any other length before parsing.
     */
    public static int DATE_LEN = DATE_FORMAT.length();
    /**
     * Both are kept from the last downloadApplication call so stop_downloadApplication can cancel
     * that download; each new call overwrites them.
     */
    private static DownloadManager manager;
    private static long DownloadManagerId;

    /**
     * Below 1,000,000 it reports kilobytes, otherwise megabytes, dividing by 1024 per step. The
     * value is scaled by 10 (or 100), truncated to int, divided back and rounded, so the shown
     * number is whole: 1536 gives 15360/1024 = 15, then 1.5, rounded to 2 with the kbps label.
     * NumberFormat uses the default locale's digits.
     */
    public static String formatSpeed(Context context, long speed) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

        if (speed < 1000 * 1000) {
            int v = (int) (speed * 10 / 1024);
            return nf.format(Math.round(v / 10f)) + ' ' + context.getString(R.string.kbps);
        }

        int v = (int) (speed * 100 / 1024 / 1024);
        return nf.format(Math.round(v / 100f)) + ' ' + context.getString(R.string.mbps);
    }

    /**
     * Same scaling and rounding as formatSpeed, with size labels instead of rate labels: 5,242,880
     * gives 524,288,000/1024/1024 = 500, then 5.0, shown as 5 with the mb label.
     */
    public static String formatTotal(Context context, long total) {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());


        if (total < 1000 * 1000) {
            int v = (int) (total * 10 / 1024);
            return nf.format(Math.round(v / 10f)) + ' ' + context.getString(R.string.kb);
        }
        int v = (int) (total * 100 / 1024 / 1024);
        return nf.format(Math.round(v / 100f)) + ' ' + context.getString(R.string.mb);
    }

    /**
     * On API 23 and up it asks only whether the active network has a cellular, Wi‑Fi or Ethernet
     * transport. Older versions ask whether the mobile, Wi‑Fi or Ethernet network info reports
     * connected. Any other transport, missing capabilities or a missing ConnectivityManager gives
     * false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true;
                    }
                }
            } else {
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                    return true;
                } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    return true;
                } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes the text after the last slash and adds .apk unless that text already contains it
     * anywhere, so .../files/app-2 gives app-2.apk. Because split drops trailing empty pieces, a
     * URL ending in a slash yields the segment before that slash.
     */
    public static String downloadVersionName(URL url){
        String s = "";

        String[] resultSplited  = url.toString().split("/");
        s = resultSplited[resultSplited.length-1];

        if(!s.contains(".apk")){
            s += ".apk";
        }

        return s;
    }

    /**
     * Queues the download with the system DownloadManager, allowed over Wi‑Fi or mobile data, into
     * the public Downloads folder under the name from downloadVersionName. The notification stays
     * after completion. The method returns once the request is queued, not when the file arrives.
     */
    public static void downloadApplication(URL url, Context mContext) {
        newVersionAppName = downloadVersionName(url);
        Uri uri = Uri.parse(url.toString());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("بروز رسانی");
        request.setDescription("درحال دریافت نسخه جدید برنامه");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, newVersionAppName);

        manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManagerId = manager.enqueue(request);




    }

    /**
     * Cancels and removes the download queued by the most recent downloadApplication call. It uses
     * the stored manager and id, so downloadApplication must have run in this process first.
     */
    public static void stop_downloadApplication(Context mContext) {
        manager.remove(DownloadManagerId);
    }

    /**
     * The file must lie under a path exposed by the FileProvider with this authority; otherwise
     * getUriForFile throws and the message is shown as an error toast. On API 26 and up, if the
     * app may not yet install packages, it opens this app's unknown-sources settings page and does
     * not start the install, so the caller has to call again after the user grants it.
     */
    public static void ApkInstaller(Context context, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(context, "org.torlelor.android.C1.provider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
                context.startActivity(settingsIntent);
            } else {
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The installer reads the APK through the content URI, so it needs this read grant
                // to open it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ViewUtil.ToastMaker(context, ex.getMessage(), ViewUtil.ToastModeType.ERROR);
        }

    }

    /**
     * Replaces each ASCII digit 0–9 with the matching Extended Arabic-Indic digit and leaves every
     * other character alone; 105 becomes ۱۰۵.
     */
    public static String convertToPersianNumbers(String english) {
        String[][] persianNumbers = new String[][]{
                {"0", "۰"},
                {"1", "۱"},
                {"2", "۲"},
                {"3", "۳"},
                {"4", "۴"},
                {"5", "۵"},
                {"6", "۶"},
                {"7", "۷"},
                {"8", "۸"},
                {"9", "۹"},};

        for (String[] persianNumber : persianNumbers) {
            english = english.replace(persianNumber[0], persianNumber[1]);
        }
        return english;
    }

    /**
     * The dialog is added to the fragment's child fragment manager, so it is tied to that
     * fragment's lifecycle, and the user can cancel it.
     */
    public static void showCustomAlert(Context context, Fragment fragment, String title) {
        DialogFragment customAlertDialog = CustomAlertDialog.newInstance(context, title);
        customAlertDialog.setCancelable(true);
        customAlertDialog.show(fragment.getChildFragmentManager(), "CustomAlertDialog");
    }

    /**
     * Formats the current moment in the given time zone rather than the device's, so near midnight
     * the returned date can differ from the local one.
     */
    public static String getDateManual(final TimeZone _timeZone) {
        final Date now = Calendar.getInstance().getTime();
        final SimpleDateFormat aDate = new SimpleDateFormat("yyyy-MM-dd");
        aDate.setTimeZone(_timeZone);
        return aDate.format(now);
    }

    /**
     * Returns null for text that is not exactly DATE_LEN characters or not a real calendar date.
     * On success the result is midnight of that day in the device's default time zone.
     */
    public static Date parseDate(String source) {
        // if date length is no good
        if (source.length() != DATE_LEN)
            return null;
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        try {
            // not lenient makes weird dates
            // like 2015-20-13 rejected
            formatter.setLenient(false);
            return (Date) formatter.parse(source);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Absolute count of whole days between two yyyy-MM-dd dates, in either order, with the
     * millisecond difference truncated to days. If either date fails parseDate it returns 0. For
     * example, 2015-01-01 and 2015-01-11 give 10.
     */
    public static long diffBetweenDates(String startdate, String enddate) {
        Date convertedStartDate = parseDate(startdate);
        Date convertedEndDate = parseDate(enddate);

        if (convertedStartDate == null || convertedEndDate == null)
            return 0;

        long diff = convertedStartDate.getTime() - convertedEndDate.getTime();

        return Math.abs(diff / (1000 * 60 * 60 * 24));
    }

    /**
     * Maps Arabic-Indic digits (U+0660–U+0669) and Extended Arabic-Indic digits (U+06F0–U+06F9) to
     * ASCII by subtracting the block start minus '0': U+0665 minus 0x0630 is 0x35, the digit 5.
     * Other characters are copied unchanged and the length stays the same.
     */
    public static String convertPersianToEnglish(String persianStr) {
        char[] chars = new char[persianStr.length()];
        for (int i = 0; i < persianStr.length(); i++) {
            char ch = persianStr.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }

    /**
     * Every failure along the way returns a descriptive message, from installing resources to
     * running the binary or a version mismatch. Callers treat any non-empty result as a problem.
     */
    public static String checkACNVersion(Context mContext, String required) {

        String result = "";
        File acnBin;
        // Installs or locates the binary under the app's files directory. The returned file must
        // exist and be executable before it is run.
        CustomAcnResourceInstaller installer = new CustomAcnResourceInstaller(mContext, mContext.getFilesDir());

        try {
            acnBin = installer.installResources();
        } catch (IOException e) {
            return "Error loading ACN binary file (1) (" + e.getMessage() + ").";
        } catch (TimeoutException e) {
            return "Error loading ACN binary file (2) (" + e.getMessage() + ").";
        }

        String acnPath;
        if (acnBin == null || !acnBin.canExecute()) {
            return "Error loading ACN binary file (3).";
        }

        try {
            acnPath = acnBin.getCanonicalPath();
        } catch (IOException e) {
            result = "Error loading ACN binary file (4) (" + e.getMessage() + ").";
            e.printStackTrace();
            return result;
        }
        String cmd = acnPath + " -v";
        try {
            Process acn = Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(new InputStreamReader(acn.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;

            // All of standard output is drained to end of stream before waitFor, so the process is
            // not left stalled on a full output pipe.
            while ((read = br.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }

            br.close();
            acn.waitFor();
            // Drops the first 12 characters and the final character of the output and keeps the
            // rest as the version. Output shorter than 13 characters makes substring throw into
            // the catch below, while exactly 13 leaves an empty result.
            result = output.toString().substring(12, output.toString().length() - 1);
        } catch (Exception e) {
            return "ACN was unable to run (" + cmd + "). (" + e.getMessage() + ").";
        }

        if (result.isEmpty()) {
            return "ACN did not run (" + cmd + ").";
        }

        // Compare dot-separated parts by value, so a two-digit part sorts after a one-digit one.
        String[] have = result.split("\\."), want = required.split("\\.");
        int versionCompare = 0;
        for (int i = 0; versionCompare == 0 && i < Math.min(have.length, want.length); i++)
            versionCompare = have[i].length() != want[i].length() ? have[i].length() - want[i].length() : have[i].compareTo(want[i]);
        if (versionCompare == 0)
            versionCompare = have.length - want.length;
        // Any mismatch, newer or older, produces a message; a lower version is called insecure and
        // a higher one unsupported.
        if (versionCompare != 0) {
            return "Your ACN version {" +
                    result +
                    "} is " +
                    (versionCompare < 0 ? "insecure" : "unsupported") +
                    ". Please " +
                    (versionCompare < 0 ? "up" : "down") +
                    "grade to ACN {" +
                    required +
                    "}.";
        } else {
            return "";
        }
    }
}
