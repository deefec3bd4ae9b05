/**
 * Stand-in for the AppUpdater library (com.github.javiersantos:appupdater), which no registry serves:
 * fetches an update JSON ({"latestVersion", "url", "releaseNotes"}) on a background thread, compares
 * latestVersion with the installed versionName and reports to the listener on the main thread.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class AppUpdaterUtils {
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.JSON;
    private String updateJsonUrl;
    private UpdateListener listener;

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    /**
     * The source set here is stored but never read, so check always fetches the JSON URL. The
     * library can also look up updates from Google Play, GitHub and other sources.
     */
    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdaterUtils setUpdateJSON(String url) {
        this.updateJsonUrl = url;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        new Thread(this::check, "AppUpdaterUtils").start();
    }

    private void check() {
        String body;
        try {
            body = fetch(updateJsonUrl);
        } catch (IOException | RuntimeException e) {
            deliverFailure(AppUpdaterError.NETWORK_NOT_AVAILABLE);
            return;
        }
        Update update;
        try {
            JSONObject json = new JSONObject(body);
            if (json.isNull("latestVersion") || json.isNull("url")) {
                throw new JSONException("latestVersion or url missing");
            }
            String latest = json.getString("latestVersion").trim();
            if (latest.isEmpty()) {
                throw new JSONException("latestVersion empty");
            }
            URL url = new URL(json.getString("url").trim());
            String notes = json.isNull("releaseNotes") ? "" : json.getString("releaseNotes");
            update = new Update(latest, url, notes);
        } catch (JSONException | MalformedURLException e) {
            deliverFailure(AppUpdaterError.JSON_ERROR);
            return;
        }
        boolean available = compareVersions(update.getLatestVersion(), installedVersion()) > 0;
        deliver(l -> l.onSuccess(update, available));
    }

    private void deliverFailure(AppUpdaterError error) {
        deliver(l -> l.onFailed(error));
    }

    /** Calls the listener, if any, on the main thread. */
    private void deliver(Consumer<UpdateListener> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                call.accept(listener);
            }
        });
    }

    private static String fetch(String address) throws IOException {
        if (address == null) {
            throw new IOException("no update JSON URL set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private String installedVersion() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** Dotted-part comparison: numeric parts numerically, others as strings, missing parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length && !pa[i].trim().isEmpty() ? pa[i].trim() : "0";
            String y = i < pb.length && !pb[i].trim().isEmpty() ? pb[i].trim() : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                x = x.replaceFirst("^0+(?=\\d)", "");
                y = y.replaceFirst("^0+(?=\\d)", "");
                c = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
