/*
 * Sends local broadcasts in the form the service uses and checks where they land on the report
 * screen's three tabs. "log" and "log_acn" carry text for the app and ACN logs. "stream" carries a
 * request's id, status, target and circuit. `text` reads a TextView by id and yields "" when it is
 * absent, so waits can poll before a page exists. The second test checks that a request search
 * survives the page's view being destroyed and rebuilt.
 */
package org.torlelor.android.ui.ui_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;

/**
 * The report screen: the app log, the ACN log and the requests, from the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    private static String text(RobogamMainActivity main, int id) {
        TextView view = main.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void logsAndRequestsReachTheirPages() throws Exception {
        Application app = TestHost.install();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        LocalBroadcastManager service = LocalBroadcastManager.getInstance(app);
        // Sent before the report screen exists, so the later check shows that earlier log lines
        // are kept and shown once the page opens.
        service.sendBroadcast(new Intent("log").putExtra("log", "Robogam is starting up."));
        TestHost.waitFor(() -> true, 1);

        main.onNavigationItemSelected(((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).getMenu().findItem(R.id.nav_report));
        TestHost.waitFor(() -> main.findViewById(R.id.tabLayout) != null && main.findViewById(R.id.tabLayout).isShown(), 5);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        // The screen opens on the middle tab, which is the ACN log page.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(app.getString(R.string.report_acn_logs), tabs.getTabAt(1).getText().toString());
        TestHost.waitFor(() -> text(main, R.id.txt_log).contains("Robogam is starting up."), 5);

        service.sendBroadcast(new Intent("log_acn").putExtra("log_acn", "[NOTICE] Bootstrapped 100%"));
        service.sendBroadcast(new Intent("log").putExtra("log", "ACN process started."));
        TestHost.waitFor(() -> text(main, R.id.txt_acn_log).contains("[NOTICE] Bootstrapped 100%")
                && text(main, R.id.txt_log).contains("ACN process started."), 5);

        // Two streams on the same circuit give two request rows.
        service.sendBroadcast(new Intent("stream").putExtra("id", "7").putExtra("status", "SUCCEEDED")
                .putExtra("target", "example.org:443").putExtra("circ", "3"));
        service.sendBroadcast(new Intent("stream").putExtra("id", "8").putExtra("status", "NEW")
                .putExtra("target", "mail.example.net:993").putExtra("circ", "3"));
        RecyclerView requests = main.findViewById(R.id.rc_all_requests);
        TestHost.waitFor(() -> requests.getAdapter() != null && requests.getAdapter().getItemCount() == 2, 5);
        ((EditText) RequestsFragment.newInstance().getView().findViewById(R.id.edt_search)).setText("mail");
        TestHost.waitFor(() -> requests.getAdapter().getItemCount() == 1, 5);
        // Waits for the laid-out child as well as the adapter count, because `getChildAt(0)` below
        // needs a bound row.
        TestHost.waitFor(() -> requests.getChildCount() == 1, 5);
        assertEquals("mail.example.net:993", ((TextView) requests.getChildAt(0).findViewById(R.id.txt_request_address)).getText().toString());
        // The row shows the stream id in Persian digits.
        assertTrue(((TextView) requests.getChildAt(0).findViewById(R.id.txt_request_id)).getText().toString().endsWith("۸"));

        // Connecting again starts both logs afresh.
        main.resetLog();
        // `resetLog` clears both log views right away, with no wait.
        assertEquals("", text(main, R.id.txt_log));
        assertEquals("", text(main, R.id.txt_acn_log));
    }

    @Test
    public void requestSearchOutlivesLeavingThePage() throws Exception {
        Application app = TestHost.install();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        main.onNavigationItemSelected(((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).getMenu().findItem(R.id.nav_report));
        TestHost.waitFor(() -> main.findViewById(R.id.tabLayout) != null && main.findViewById(R.id.tabLayout).isShown(), 5);
        // Sent after the report screen is open, so the request row is added live.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("stream").putExtra("id", "8").putExtra("status", "NEW")
                .putExtra("target", "mail.example.net:993").putExtra("circ", "3"));
        TestHost.waitFor(() -> main.findViewById(R.id.rc_all_requests) != null
                && ((RecyclerView) main.findViewById(R.id.rc_all_requests)).getChildCount() > 0, 5);
        ((EditText) main.findViewById(R.id.edt_search)).setText("mail");

        // The first tab is two pages away, so the requests page's view goes and comes back with the query.
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Selecting the first tab must remove the requests view entirely; the wait for null
        // confirms that before returning.
        tabs.getTabAt(0).select();
        TestHost.waitFor(() -> main.findViewById(R.id.rc_all_requests) == null, 5);
        tabs.getTabAt(2).select();
        TestHost.waitFor(() -> main.findViewById(R.id.rc_all_requests) != null
                && ((RecyclerView) main.findViewById(R.id.rc_all_requests)).getChildCount() == 1, 5);
        // The rebuilt view must carry the same query and apply it, leaving one row and no progress
        // indicator.
        assertEquals("mail", text(main, R.id.edt_search));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }
}
