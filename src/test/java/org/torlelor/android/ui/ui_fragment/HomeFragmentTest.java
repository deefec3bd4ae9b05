/*
 * Exercises the home screen's exit-region spinner and the update screen that follows the first-run
 * tour. Each test installs a fresh host in `setUp`. Update behaviour is driven by
 * `TestHost.updateJson`, where null makes the check fail. `shown` finds a fragment by tag and
 * counts it only while it is visible. The tests cover saving the exit region across a new
 * activity, offering a newer version, a failed check, and a check that finishes after the screen
 * is destroyed.
 */
package org.torlelor.android.ui.ui_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.util.CountryUtil;

/**
 * The home screen: exit region, HTTPS proxy, and the update check against a JSON served here.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.install();
    }

    /**
     * A fragment can stay in the manager after being hidden or replaced. Returning null unless it
     * is visible keeps waits from passing on a stale fragment.
     */
    private static Fragment shown(RobogamMainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    @Test
    public void exitRegionIsStoredAndChosenAgainOnReturn() throws Exception {
        ActivityController<RobogamMainActivity> first = Robolectric.buildActivity(RobogamMainActivity.class).setup();
        RobogamMainActivity main = first.get();
        Spinner region = main.findViewById(R.id.h_spinner);
        // Looks up the spinner position by its localized label rather than a fixed index.
        int europe = CountryUtil.getCountryNames().indexOf(app.getString(R.string.europe));
        region.setSelection(europe);
        // The always-true condition is used only for the wait itself, before the node field is
        // read.
        TestHost.waitFor(() -> true, 1);
        String nodes = ((EditText) main.findViewById(R.id.h_edt_node)).getText().toString();
        // The region's node list is written to the field and stored under "pref_exit_nodes"
        // unchanged.
        assertTrue(nodes.startsWith("{GB}, {AD}"));
        assertEquals(nodes, Prefs.getSetting("pref_exit_nodes"));
        // The HTTPS proxy list ships encrypted and the decoder refuses it: no server to pick.
        assertEquals(View.VISIBLE, main.findViewById(R.id.h_https_server).getVisibility());
        assertNull(((Spinner) main.findViewById(R.id.h_spinner_https_server)).getAdapter());
        assertEquals("", Prefs.getSetting("pref_https_proxy_hash"));

        // The first activity is fully torn down before a second one is built, so the restored
        // selection comes from stored state.
        first.pause().stop().destroy();
        RobogamMainActivity again = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        assertEquals(europe, ((Spinner) again.findViewById(R.id.h_spinner)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.h_spinner)).setSelection(0);
        TestHost.waitFor(() -> true, 1);
        // Position 0 clears the stored exit nodes to an empty string.
        assertEquals("", Prefs.getSetting("pref_exit_nodes"));
    }

    @Test
    public void newerVersionAfterTheTourIsOfferedAndLaterReturnsHome() throws Exception {
        // Must be set before the activity is built, because the check starts after the tour is
        // finished.
        TestHost.updateJson = "{\"latestVersion\":\"3.0.1\",\"url\":\"http://127.0.0.1/robogam-3.0.1.apk\",\"releaseNotes\":\"Faster start\"}";
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        TestHost.finishTour(main);
        TestHost.waitFor(() -> shown(main, "UpdateFragment") != null, 10);
        TestHost.waitFor(() -> main.findViewById(R.id.txt_update_title).isShown(), 10);
        assertTrue(((TextView) main.findViewById(R.id.txt_update_title)).getText().toString().contains("3.0.1"));
        assertEquals("Faster start", ((TextView) main.findViewById(R.id.txt_update_detail)).getText().toString());
        RecyclerView menu = main.findViewById(R.id.rc_menu);
        // The first side-menu row shows its notify badge while an update is offered.
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.img_notify).getVisibility());

        main.findViewById(R.id.btn_update_later).performClick();
        TestHost.waitFor(() -> shown(main, "HomeFragment") != null, 5);
        // Choosing "later" returns to home and turns the static update flag off.
        assertTrue(!UpdateFragment.getUseUpdate());
    }

    @Test
    public void failedUpdateCheckSaysSo() throws Exception {
        TestHost.updateJson = null;
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        TestHost.finishTour(main);
        // Opens the update screen directly rather than waiting for the automatic check.
        main.loadFragment(UpdateFragment.newInstance(true));
        TestHost.waitFor(() -> main.findViewById(R.id.txt_update_title) != null && main.findViewById(R.id.txt_update_title).isShown(), 10);
        assertTrue(((TextView) main.findViewById(R.id.txt_update_title)).getText().toString()
                .startsWith(app.getString(R.string.update_fail_disconnect_title)));
        assertEquals(app.getString(R.string.update_fail_details), ((TextView) main.findViewById(R.id.txt_update_detail)).getText().toString());
    }

    @Test
    public void updateCheckEndingAfterTheScreenClosedIsDropped() throws Exception {
        // Runs once with a failing check and once with one that reports a version. The test passes
        // if neither outcome throws after the screen is gone.
        for (String json : new String[]{null, "{\"latestVersion\":\"3.0.0\",\"url\":\"http://127.0.0.1/robogam.apk\"}"}) {
            TestHost.updateJson = json;
            ActivityController<RobogamMainActivity> screen = Robolectric.buildActivity(RobogamMainActivity.class).setup();
            screen.get().loadFragment(UpdateFragment.newInstance(true));
            // Forces the fragment to attach before the activity is destroyed, so the check is
            // really in flight.
            screen.get().getSupportFragmentManager().executePendingTransactions();
            screen.pause().stop().destroy();
            // Gives the check's background work time to finish, then idles the main looper so any
            // posted result is delivered to the destroyed screen.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
