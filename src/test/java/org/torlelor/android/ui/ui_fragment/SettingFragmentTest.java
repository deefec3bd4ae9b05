/*
 * Walks the settings screen, changing each kind of setting through its dialog, then starts the
 * service and checks the generated "acn.conf.custom". `open` clicks a row and waits for the child
 * dialog with the given tag to have a view. `edit` drives the shared text-entry dialog and waits
 * for it to close. `shown` reads a row's displayed value. Each step waits for the previous dialog
 * to close before opening the next, and `stopDaemons` runs after the test.
 */
package org.torlelor.android.ui.ui_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.ShadowVpnBuilder;
import org.torlelor.android.TestHost;
import org.torlelor.android.customview.SettingView;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.util.Prefs;

/**
 * Every setting made on the settings screen reaches acn.conf.custom when the service next starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnBuilder.ShadowTunnelDescriptor.class})
public class SettingFragmentTest {
    // Set inside the test and read by `stopDaemons`.
    private Application app;
    // Assigned after the settings screen is shown and used by every helper, so the helpers only
    // work after that point.
    private SettingFragment settings;

    @After
    public void stopDaemons() throws Exception {
        TestHost.stopDaemons(app);
    }

    private View open(int settingId, String tag) throws InterruptedException {
        SettingView row = settings.getView().findViewById(settingId);
        row.getClickableComponent().performClick();
        // Waits for the view too, not just the fragment, because the caller reads widgets from it
        // right away.
        TestHost.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag(tag) != null
                && settings.getChildFragmentManager().findFragmentByTag(tag).getView() != null, 5);
        return settings.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private void edit(int settingId, String value) throws InterruptedException {
        // Circuit time, circuit length, entry nodes and excluded nodes all use the one dialog
        // tagged "entry_node".
        View dialog = open(settingId, "entry_node");
        ((EditText) dialog.findViewById(R.id.edt_node)).setText(value);
        dialog.findViewById(R.id.btn_submit).performClick();
        // Waiting until the dialog is gone keeps the next `open` from finding this one by tag.
        TestHost.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag("entry_node") == null, 5);
    }

    private String shown(int settingId) {
        return ((TextView) settings.getView().findViewById(settingId).findViewById(R.id.setting_value)).getText().toString();
    }

    @Test
    public void settingsReachTheAcnConfigAtTheNextStart() throws Exception {
        app = TestHost.install();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        main.onNavigationItemSelected(((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).getMenu().findItem(R.id.nav_setting));
        // As with the requests page, `newInstance` is expected to return the fragment already on
        // screen, since its view is read right away.
        TestHost.waitFor(() -> SettingFragment.newInstance().getView() != null, 5);
        settings = SettingFragment.newInstance();
        // The exit-node row is hidden on this screen.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.s_exit_node).getVisibility());

        edit(R.id.s_circuit_use_time, "15");
        edit(R.id.s_circuit_len, "4");
        edit(R.id.entry_node, "{DE}");
        edit(R.id.s_exclude_node, "{RU}, {CN}");
        // Clearing a value stores "", and the config below must then have no ExcludeNodes line at
        // all.
        edit(R.id.s_exclude_node, "");
        assertEquals("", Prefs.getSetting("pref_exclude_nodes"));
        assertEquals("{DE}", shown(R.id.entry_node));

        // Each pair holds a row id and a flag. Flag 0 enters an authority line, and 1 enters a
        // fallback line.
        for (int[] row : new int[][]{{R.id.directory_authorities, 0}, {R.id.directory_caches, 1}}) {
            View dialog = open(row[0], "DirectoryServersFragment");
            ((EditText) dialog.findViewById(R.id.edtDirectoryServer)).setText(row[1] == 0 ? "DirAuthority local 127.0.0.1:7000 ABCD" : "FallbackDir 127.0.0.1:7001");
            dialog.findViewById(R.id.btn_submit).performClick();
            TestHost.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag("DirectoryServersFragment") == null, 5);
        }

        View logLevel = open(R.id.s_log_level, "LogLevelFragment");
        logLevel.findViewById(R.id.log_level_info).performClick();
        logLevel.findViewById(R.id.btn_submit_log_level).performClick();
        // The stored value is the level name, while the row shows the localized label.
        assertEquals("INFO", Prefs.getSetting("pref_log_level_title"));
        assertEquals(app.getString(R.string.info), shown(R.id.s_log_level));

        // Without a list, a typed server has no hash to store.
        View proxy = open(R.id.proxy_server, "ProxyServerFragment");
        ((EditText) proxy.findViewById(R.id.edtProxyAddress)).setText(app.getString(R.string.proxy_name) + " 1");
        // Checked before the close wait, so the empty hash is in place as soon as the click
        // returns.
        proxy.findViewById(R.id.btn_submit).performClick();
        assertEquals("", Prefs.getSetting("pref_proxy_hash"));
        TestHost.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag("ProxyServerFragment") == null, 5);

        // A pasted SOCKS list that the decoder refuses is not taken.
        proxy = open(R.id.proxy_server, "ProxyServerFragment");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "c2VydmVycw=="));
        proxy.findViewById(R.id.btnPaste).performClick();
        // A refused paste shows a toast and leaves the stored list empty.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.invalid_proxy_list)));
        assertEquals("", Prefs.getSetting("pref_proxy_list"));
        proxy.findViewById(R.id.btn_cancel).performClick();
        // What the dialog stores once a list decodes and a server is chosen.
        Prefs.updateSetting("pref_proxy_hash", "c29ja3M=");

        // Starts the service with the START action and startId 1; the later STOP uses startId 2.
        ServiceController<RobogamService> service = Robolectric.buildService(RobogamService.class,
                new Intent("org.torlelor.android.intent.action.START")).create().startCommand(0, 1);
        // The long limit covers the daemon bootstrapping before the status turns "ON".
        TestHost.waitFor(() -> RobogamService.getStatus().equals("ON"), 40);
        String config = Files.readString(new File(app.getFilesDir(), "acn.conf.custom").toPath());
        // The fixed ports and cookie auth are always written. The settings appear converted: "15"
        // becomes "15m", and node and proxy values are quoted. GeoIPFile is matched only up to "=
        // " because its path depends on the files directory.
        for (String line : new String[]{"SocksPort = 8050", "DNSPort = 8053", "ControlPort = 8085", "CookieAuthentication = true",
                "CircuitUseTime = 15m", "CircuitLen = 4", "EntryNodes = \"{DE}\"", "DirAuthority local 127.0.0.1:7000 ABCD",
                "FallbackDir 127.0.0.1:7001", "Socks5Proxy = \"c29ja3M=\"", "GeoIPFile = "}) {
            assertTrue(line + " in\n" + config, config.contains(line));
        }
        assertFalse(config.contains("ExcludeNodes"));

        // Stops through the STOP action and waits for "OFF", so the daemon is not left running
        // into `stopDaemons`.
        service.withIntent(new Intent("org.torlelor.android.intent.action.STOP")).startCommand(0, 2);
        TestHost.waitFor(() -> RobogamService.getStatus().equals("OFF"), 20);
    }
}
