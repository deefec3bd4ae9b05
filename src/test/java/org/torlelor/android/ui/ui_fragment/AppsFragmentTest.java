/*
 * Drives the apps screen on a Robolectric host and checks that it agrees with the list of apps the
 * VPN routes. The `install` helper registers fake packages with the shadow package manager; only
 * those that request INTERNET are expected to appear as rows. `rows` and `row` read app names from
 * the list's bound child views, and `routed` reads the same preference file the VPN side reads.
 * The one test runs its steps in a fixed order: list, search, unchoose one, choose all, reload.
 */
package org.torlelor.android.ui.ui_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;
import org.torlelor.android.service.vpn.AnonymousApp;

/**
 * The apps screen: list, search, choose one, choose all, reload, and what the VPN then routes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {
    private Application app;

    /**
     * Gives each package a distinct uid and maps that uid to the package name plus ".user". The
     * stored preference is later compared against that mapped name, not against the package name.
     */
    private void install(String label, String packageName, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        // Apps without INTERNET get an empty permission array rather than null, so they are
        // present but filtered out by the screen.
        info.requestedPermissions = internet ? new String[]{Manifest.permission.INTERNET} : new String[0];
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName + ".user");
    }

    /**
     * Reads only the bound child views, not the adapter, so the count reflects rows actually laid
     * out. It returns an empty list while the list view does not exist yet, which lets `waitFor`
     * poll it before the screen opens.
     */
    private static List<String> rows(RobogamMainActivity main) {
        RecyclerView list = main.findViewById(R.id.rc_all_apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_app_name)).getText().toString());
        }
        return names;
    }

    /**
     * Looks up a row by its visible label. It fails with an AssertionError if no laid-out row
     * matches, so the row must be on screen.
     */
    private static View row(RobogamMainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.rc_all_apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_app_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Reads the routing choice through `AnonymousApp.getAnonymousApps` with the "anonym_apps"
     * preferences, the same path the VPN uses.
     */
    private List<String> routed() {
        List<String> names = new ArrayList<>();
        for (AnonymousApp routedApp : AnonymousApp.getAnonymousApps(app, app.getSharedPreferences("anonym_apps", Context.MODE_PRIVATE))) {
            names.add(routedApp.getName());
        }
        return names;
    }

    @Test
    public void chosenAppsAreTheOnesTheVpnRoutes() throws Exception {
        app = TestHost.install();
        install("Firefox", "org.mozilla.firefox", 10050, true);
        install("Maps", "com.example.maps", 10051, true);
        install("Notes", "com.example.notes", 10052, false);
        // The screen is opened by calling the activity's navigation handler directly with the menu
        // item.
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        main.onNavigationItemSelected(((com.google.android.material.bottomnavigation.BottomNavigationView)
                main.findViewById(R.id.main_bottom_nav)).getMenu().findItem(R.id.nav_apps));
        // Three apps are installed but only two request INTERNET, so the list settles at two rows.
        TestHost.waitFor(() -> rows(main).size() == 2, 10);
        assertEquals(List.of("Firefox", "Maps"), rows(main));
        TextView count = main.findViewById(R.id.txt_unselected_app_count);
        // The counter ends in chosen over total, so all of the listed apps start chosen.
        assertTrue(count.getText().toString().endsWith("(2/2)"));
        Button selectAll = main.findViewById(R.id.btn_select_all);
        // While everything is chosen, the bulk button offers to unchoose all.
        assertEquals(app.getString(R.string.un_choose_all), selectAll.getText().toString());

        EditText search = main.findViewById(R.id.edt_search);
        RecyclerView list = main.findViewById(R.id.rc_all_apps);
        // A query with a space is expected to match only the first app, and the clear-hint icon
        // shows while text is present.
        search.setText("fire fox");
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.closehint).getVisibility());
        search.setText("zzz");
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 5);
        search.setText("");
        // Clearing the query must restore both the adapter count and the laid-out rows.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2 && rows(main).size() == 2, 5);

        // Unchoosing one app drops the counter to (1/2) and stores the uid-derived name under
        // "pref_unselected_apps". Its button then offers to choose it again, and only the other
        // app stays routed.
        row(main, "Maps").findViewById(R.id.btn_app_select).performClick();
        TestHost.waitFor(() -> count.getText().toString().endsWith("(1/2)"), 5);
        assertEquals("com.example.maps.user", app.getSharedPreferences("anonym_apps", Context.MODE_PRIVATE).getString("pref_unselected_apps", null));
        assertEquals(app.getString(R.string.choose), ((Button) row(main, "Maps").findViewById(R.id.btn_app_select)).getText().toString());
        assertEquals(List.of("Firefox"), routed());

        // Choose-all routes both apps again and returns the counter to (2/2).
        selectAll.performClick();
        TestHost.waitFor(() -> count.getText().toString().endsWith("(2/2)"), 5);
        assertEquals(List.of("Firefox", "Maps"), routed());

        // A package added after the screen loaded appears only after reload, and it is placed
        // first.
        install("Chat", "com.example.chat", 10053, true);
        main.findViewById(R.id.btn_reload_all).performClick();
        TestHost.waitFor(() -> rows(main).size() == 3, 5);
        assertEquals("Chat", rows(main).get(0));
    }
}
