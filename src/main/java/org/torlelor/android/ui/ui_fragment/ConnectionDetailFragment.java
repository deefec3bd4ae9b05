/*
 * Shows the device's public IP address and country twice: once fetched directly and once through a
 * local SOCKS proxy when the host reports its status as on. initView binds the views, loads the
 * static geoip range table once, then hands one or two PublicIP tasks to a thread pool. Each task
 * downloads a JSON reply, takes the "query" field as the address, finds its country by binary
 * search over the table, and posts showUI to the main thread to fill in its panel. onAttach has to
 * run before onCreateView, because initView uses the context and calls logicalCallBack without a
 * null check, so the host activity is expected to implement LogicalCallBack.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.ViewUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionDetailFragment extends Fragment {

    private Context context;
    private View view;
    private LogicalCallBack logicalCallBack;
    private TextView txtIP, txtACNIP, txtAnony, txtCountry, txtACNCountry;
    private ImageView imgLogo, imgCountry, imgCountryACN;
    private FrameLayout frameIP, frameIPACN;
    private ProgressBar prgConnection, prgConnectionACN;
    /**
     * A cached pool gives each PublicIP task its own thread, so the direct and proxied fetches run
     * side by side and neither waits for the other's 60-second timeouts.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Static, so it is shared by every instance and filled only once per process. Later views
     * reuse the loaded table. The binary search in get_country_by_ip needs the entries sorted by
     * min, with no overlapping ranges.
     */
    private static List<GEOIpEntry> geoipCountries = new ArrayList<>();

    public static ConnectionDetailFragment newInstance() {
        // Bundle args is empty, and no member of this class reads the arguments.
        ViewUtil.lifecycleLog(0);
        Bundle args = new Bundle();
        ConnectionDetailFragment connectionDetailFragment = new ConnectionDetailFragment();
        connectionDetailFragment.setArguments(args);
        return connectionDetailFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // If the host does not implement LogicalCallBack, the field stays null.
        if (context instanceof LogicalCallBack) {
            logicalCallBack = (LogicalCallBack) context;
        }
        ViewUtil.lifecycleLog(1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        this.view = layoutInflater.inflate(R.layout.fragment_connection_detail, container, false);
        initView();
        return this.view;
    }

    private long ipToLong(String ipAddress) {
        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddressInArray[3 - i]);
            result |= ip << (i * 8);
        }
        return result;
    }

    private void readGEOIpFile() {
        // The table is static, so a non-empty list means an earlier instance has already loaded
        // it.
        if (geoipCountries.size() > 0) return;
        File file = new File(context.getFilesDir(), "./geoip");
        if (!file.exists()) return;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reader == null) return;
        String line;
        while (true) {
            try {
                // A read error ends the loop and keeps the entries added so far.
                if ((line = reader.readLine()) == null) break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            // Each line is expected as "min,max,country". Lines with any other field count are
            // skipped, but a non-numeric bound throws NumberFormatException out of this method.
            String[] lineInArray = line.split(",");
            if (lineInArray.length == 3) {
                GEOIpEntry geoIpEntry = new GEOIpEntry();
                geoIpEntry.min = Long.parseLong(lineInArray[0]);
                geoIpEntry.max = Long.parseLong(lineInArray[1]);
                geoIpEntry.country = lineInArray[2];
                geoipCountries.add(geoIpEntry);
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the country code of the range that contains the address, or null when no range
     * matches. The table holds IPv4 ranges only, so an IPv6 address gives null.
     */
    private String get_country_by_ip(String ip) {
        if (geoipCountries != null && !ip.contains(":")) {
            GEOIpEntry geoIpEntry = new GEOIpEntry();
            // The key is a zero-width range holding only the looked-up address.
            geoIpEntry.min = geoIpEntry.max = ipToLong(ip);
            // An entry compares equal when its range contains the looked-up address
            Comparator<GEOIpEntry> comparator = (left, right) -> (left.min > right.min) ? 1 : (left.max < right.max ? -1 : 0);
            // binarySearch calls compare(entry, key). An entry whose min is above the address
            // sorts after the key, and one whose max is below it sorts before. Otherwise min <=
            // address <= max and it matches. Example: for ranges [0,99] and [100,199], address 150
            // gives 0 on [100,199]. A negative pos means no range holds the address.
            int pos = Collections.binarySearch(geoipCountries, geoIpEntry, comparator);
            if (pos >= 0) return geoipCountries.get(pos).country;
        }
        return null;
    }

    private void initView() {
        imgLogo = view.findViewById(R.id.img_logo);
        txtAnony = view.findViewById(R.id.txt_anony);
        frameIPACN = view.findViewById(R.id.frame_ipAcn);
        frameIP = view.findViewById(R.id.frame_ip);
        prgConnectionACN = view.findViewById(R.id.prg_connAcn);
        prgConnection = view.findViewById(R.id.prg_conn);
        imgCountryACN = view.findViewById(R.id.img_countryAcn);
        imgCountry = view.findViewById(R.id.img_country);
        txtACNCountry = view.findViewById(R.id.txt_countryAcn);
        txtCountry = view.findViewById(R.id.txt_country);
        txtACNIP = view.findViewById(R.id.txt_ipAcn);
        txtIP = view.findViewById(R.id.txt_ip);
        // The table is loaded here on the main thread before any task is submitted, so the worker
        // threads never search a half-filled list.
        readGEOIpFile();
        // The proxied fetch runs only while the host reports status on. Otherwise the anonymous
        // panel shows its "not changed" state at once. The direct fetch below runs in both cases.
        if (logicalCallBack.isStatusON()) {
            executor.execute(new PublicIP(true));
        } else
            showAnon(false);

        executor.execute(new PublicIP(false));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtil.lifecycleLog(5);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.lifecycleLog(6);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtil.lifecycleLog(7);
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtil.lifecycleLog(8);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtil.lifecycleLog(9);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }

    private void showAnon(boolean isOn) {
        // This runs from initView and from showUI on the main thread. The guard skips the update
        // when the context or views are not yet bound.
        if (context == null || txtAnony == null || imgLogo == null || frameIPACN == null)
            return;
        if (isOn) {
            txtAnony.setText(context.getString(R.string.ip_change));
            txtAnony.setTextColor(ContextCompat.getColor(context, R.color.success_green));
            imgLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_connected_logo));
            frameIPACN.setBackground(ContextCompat.getDrawable(context, R.drawable.log_back_shape));
        } else {
            txtAnony.setText(context.getString(R.string.ip_not_change));
            txtAnony.setTextColor(ContextCompat.getColor(context, R.color.nav_disable));
            imgLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offline_connection_logo));
            // INVISIBLE hides the proxied panel but keeps its layout space.
            frameIPACN.setVisibility(View.INVISIBLE);
        }
    }

    private class GEOIpEntry {
        long min, max;
        String country;
    }

    /**
     * Fetches the public address for one panel. passACN chooses between the proxy and a direct
     * connection, and which set of views is updated. ip, country and imageId are written on the
     * worker thread in postRun and read later in showUI on the main thread, after the Handler
     * post.
     */
    private class PublicIP implements Runnable {
        String ip = null;
        String country = null;
        String imageId = null;
        private boolean passACN;
        private String dest = "http://ip-api.com/json";

        public PublicIP(boolean passACN) {
            this.passACN = passACN;
        }

        @Override
        public void run() {
            postRun(getIP(dest, passACN));
        }

        /**
         * Returns "" for an empty dest, null when the proxy or connection fails, and otherwise the
         * whole response body.
         */
        private String getIP(String dest, boolean passACN) {
            if (dest.isEmpty())
                return "";
            Proxy proxy = null;
            if (passACN) {
                try {
                    // With passACN, traffic goes through the SOCKS proxy at localhost:8050. If
                    // building it fails, proxy stays null and openConnection(null) throws
                    // IllegalArgumentException, which the catch below turns into null.
                    InetSocketAddress proxyInet = new InetSocketAddress("localhost", 8050);
                    proxy = new Proxy(Proxy.Type.SOCKS, proxyInet);
                } catch (Exception e) {
                    Log.e("ConnDetail", "Proxy fail. (" + e + ")");
                }
            }
            URLConnection connection;
            InputStream inputStream = null;
            try {
                URL url = new URL(dest);
                if (passACN)
                    connection = url.openConnection(proxy);
                else
                    connection = url.openConnection();
                // Both the connect and the read give up after 60 seconds.
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(60 * 1000);
                inputStream = connection.getInputStream();
            } catch (Exception e) {
                Log.e("ConnDetail", "Connection fail. (" + e + ")");
                return null;
            }
            String body = "";
            if (inputStream != null) {
                Scanner scanner = new Scanner(inputStream, "UTF-8");
                // Read the whole response as a single token
                scanner.useDelimiter("\\A");
                body = scanner.next();
                scanner.close();
                try {
                    inputStream.close();
                } catch (IOException e) {
                }

                ((HttpURLConnection) connection).disconnect();
            }
            return body;
        }

        /**
         * Turns the reply into display state. A missing "query" field throws JSONException, which
         * leaves ip null so showUI shows the failure state. The address is lower-cased before
         * lookup. A found code such as "US" becomes imageId "flag_us" and a country name written
         * in the app's language.
         */
        private void postRun(String jsonStr) {
            String country_short = null;
            if (jsonStr != null && !jsonStr.isEmpty()) {
                try {
                    JSONObject jobj = new JSONObject(jsonStr);
                    ip = jobj.getString("query").toLowerCase();
                    if (ip != null) {
                        country_short = get_country_by_ip(ip);
                        if (country_short != null) {
                            country_short = country_short.toLowerCase();
                        }
                    }
                } catch (JSONException e) {

                }
                if (country_short != null) {
                    imageId = "flag_" + country_short;
                    // The locale pairs the app's language code with the country code, so
                    // getDisplayCountry returns the country name in that language.
                    Locale locale = new Locale(LocaleHelper.getLocale(), country_short);
                    country = locale.getDisplayCountry(locale);
                }
            }
            // Views may only be changed on the main thread, so the UI update is posted to the main
            // looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(this::showUI);
        }

        /**
         * When ip is null, the fetch failed: the proxied panel falls back to the "not changed"
         * state, and the direct panel's frame is hidden.
         */
        private void showUI() {
            if (ip != null) {
                if (passACN)
                    showAnon(true);
                else
                    frameIP.setBackground(ContextCompat.getDrawable(context, R.drawable.log_back_shape));
                if (imageId != null) {
                    // The flag drawable is looked up by name, and getIdentifier returns 0 when no
                    // drawable has that name.
                    int res = context.getResources().getIdentifier(imageId, "drawable", context.getPackageName());
                    if (passACN)
                        imgCountryACN.setImageResource(res);
                    else
                        imgCountry.setImageResource(res);
                } else if (passACN)
                    imgCountryACN.setVisibility(View.GONE);
                else
                    imgCountry.setVisibility(View.GONE);
                if (country != null) {
                    if (passACN)
                        txtACNCountry.setText(country);
                    else
                        txtCountry.setText(country);
                } else if (passACN)
                    txtACNCountry.setVisibility(View.GONE);
                else
                    txtCountry.setVisibility(View.GONE);
                if (passACN)
                    txtACNIP.setText(context.getString(R.string.change_address) + " " + (LocaleHelper.getLocale().equals("fa") ? AppUtils.convertToPersianNumbers(ip) : ip));
                else
                    txtIP.setText(context.getString(R.string.unchanged_address) + " " + (LocaleHelper.getLocale().equals("fa") ? AppUtils.convertToPersianNumbers(ip) : ip));
            } else if (passACN)
                showAnon(false);
            else
                frameIP.setVisibility(View.GONE);
            // The spinner is hidden whatever the outcome, so it never stays visible after a failed
            // fetch.
            if (passACN)
                prgConnectionACN.setVisibility(View.GONE);
            else
                prgConnection.setVisibility(View.GONE);
        }
    }

}
