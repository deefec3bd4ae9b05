/*
 * Opens the connection detail screen from the side menu with all HTTP traffic steered to a local
 * server that answers the address lookup. `open` starts that server, installs a ProxySelector that
 * returns it for every URI, builds the activity and clicks the menu entry. `tearDown` restores the
 * original selector and stops the server. The two tests check how an IPv4 and an IPv6 answer are
 * shown.
 */
package org.torlelor.android.ui.ui_fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;

/**
 * The connection detail screen, opened from the side menu while disconnected. The address
 * lookup goes through an HTTP proxy on this machine that answers in the lookup service's place.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailFragmentTest {
    /**
     * Captured when the test instance is built, so `tearDown` can put back whatever selector was
     * in place before `open` replaced it.
     */
    private final ProxySelector system = ProxySelector.getDefault();
    private HttpServer lookup;

    @After
    public void tearDown() {
        // Restoring the default selector matters because ProxySelector is process-wide and would
        // otherwise steer later tests' HTTP to a stopped server.
        ProxySelector.setDefault(system);
        lookup.stop(0);
    }

    /** Opens the screen while the lookup service reports the given address. */
    private RobogamMainActivity open(String query) throws Exception {
        // Binds to loopback on port 0, so the system picks a free port. `getAddress` then gives
        // the real port to the proxy below.
        lookup = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lookup.createContext("/json", exchange -> {
            // The address is inserted into the JSON text without escaping, so only plain addresses
            // are passed in.
            byte[] body = ("{\"status\":\"success\",\"query\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lookup.start();
        // Every URI is sent through the local server as an HTTP proxy, so the lookup request
        // reaches the "/json" handler whatever host it names.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, lookup.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        TestHost.finishTour(main);
        RecyclerView menu = main.findViewById(R.id.rc_menu);
        TestHost.waitFor(() -> menu.getChildCount() > 2, 5);
        // The third side-menu row is the one clicked to open the detail screen.
        menu.getChildAt(2).findViewById(R.id.main_container).performClick();

        // Ready once the address view exists and the progress indicator is gone. The limit is
        // longer because the lookup runs over a real socket.
        TestHost.waitFor(() -> main.findViewById(R.id.txt_ip) != null && main.findViewById(R.id.prg_conn).getVisibility() == View.GONE, 15);
        return main;
    }

    @Test
    public void showsTheUnchangedAddressAndItsCountry() throws Exception {
        Application app = TestHost.install();
        RobogamMainActivity main = open("5.160.12.34");
        // Digits are shown in Persian form after the label; the test expects Iran as the country,
        // named in Persian.
        assertEquals(app.getString(R.string.unchanged_address) + " ۵.۱۶۰.۱۲.۳۴", ((TextView) main.findViewById(R.id.txt_ip)).getText().toString());
        assertEquals(new java.util.Locale("fa", "ir").getDisplayCountry(new java.util.Locale("fa", "ir")),
                ((TextView) main.findViewById(R.id.txt_country)).getText().toString());
        assertEquals(app.getString(R.string.ip_not_change), ((TextView) main.findViewById(R.id.txt_anony)).getText().toString());
        // With the address unchanged, the ACN frame is invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.frame_ipAcn).getVisibility());
    }

    @Test
    public void showsAnIpv6AddressWithoutCountry() throws Exception {
        Application app = TestHost.install();
        RobogamMainActivity main = open("2001:db8::5");
        // Only digits are converted, so the letters in the IPv6 address stay as they are. No
        // country is shown for it.
        assertEquals(app.getString(R.string.unchanged_address) + " ۲۰۰۱:db۸::۵", ((TextView) main.findViewById(R.id.txt_ip)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.txt_country).getVisibility());
    }
}
