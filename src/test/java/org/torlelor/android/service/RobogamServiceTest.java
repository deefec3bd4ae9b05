/*
 * Runs RobogamService through Robolectric's service controller with the native ACN and pdnsd
 * processes TestHost provides, and with ShadowVpnBuilder supplying the tunnel. It checks what the
 * main screen, the foreground notification, and the report and request repositories show as the
 * service starts, reports its status, stops and starts again. It also covers a start with the ACN
 * config file deleted. Intents carry the START, STATUS and STOP actions with rising start ids, and
 * each test calls TestHost.install itself before building anything.
 */
package org.torlelor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.ShadowVpnBuilder;
import org.torlelor.android.TestHost;
import org.torlelor.android.data.ReportsRepository;
import org.torlelor.android.data.RequestEntityRepository;

/**
 * START, STATUS and STOP of the VPN service with the ACN and pdnsd stand-ins, seen from the main
 * screen as the app joins them: status, notification, logs, progress, traffic and streams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowVpnBuilder.ShadowTunnelDescriptor.class})
public class RobogamServiceTest {
    private Application app;

    @After
    public void stopDaemons() throws Exception {
        // Runs after failing tests too, so processes from one test do not keep ports or pid files
        // for the next.
        TestHost.stopDaemons(app);
    }

    private static String text(RobogamMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsConnectionAndTrafficThenStopTurnsItOffAndStartTurnsItOnAgain() throws Exception {
        app = TestHost.install();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        // Flags 0 and start id 1. Later commands on the same controller use ids 2 to 5.
        ServiceController<RobogamService> controller = Robolectric.buildService(RobogamService.class,
                new Intent("org.torlelor.android.intent.action.START")).create().startCommand(0, 1);
        RobogamService service = controller.get();

        // Forty seconds gives the ACN process time to build its circuit.
        TestHost.waitFor(() -> RobogamService.getStatus().equals("ON"), 40);
        TestHost.waitFor(() -> text(main, R.id.txt_connection_status).startsWith(app.getString(R.string.status_acn_activated)), 5);
        // At full progress the status ends with 100 in Persian digits.
        assertTrue(text(main, R.id.txt_connection_status).endsWith("(%۱۰۰)"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Notification and log strings come from the service module's own R, not from C1.R.
        assertEquals(app.getString(org.torlelor.android.service.R.string.status_activated), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ReportsRepository.getInstance().logs.toString().contains(app.getString(org.torlelor.android.service.R.string.status_activated_)));
        // The ACN's log lines arrive asynchronously, after the status is already ON.
        TestHost.waitFor(() -> ReportsRepository.getInstance().acnLogs.toString().contains("CIRCUIT_ESTABLISHED"), 5);
        assertTrue(main.isStatusON());

        // Traffic through the ACN's SOCKS port to a server on this machine.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 8050)))) {
            client.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 5000);
            try (Socket peer = echo.accept()) {
                // 40000 bytes sent from the server side, enough for the download counter to show
                // traffic.
                byte[] data = new byte[40000];
                peer.getOutputStream().write(data);
                InputStream in = client.getInputStream();
                int total = 0;
                // A read may return fewer bytes than asked, so reads repeat until the total
                // reaches 40000.
                while (total < data.length) {
                    total += in.read(data, 0, data.length - total);
                }
            }
            String target = "127.0.0.1:" + echo.getLocalPort();
            TestHost.waitFor(() -> !text(main, R.id.txt_download).isEmpty() && main.findViewById(R.id.trafic_container).getVisibility() == View.VISIBLE, 10);
            RequestEntityRepository requests = RequestEntityRepository.getInstance(app);
            // Each poll reloads the requests and stores the pending anonymous ones, then looks for
            // this connection's host:port among them.
            TestHost.waitFor(() -> {
                requests.reloadRequests();
                requests.storeAnonymousRequest();
                return requests.getAllRequests().blockingFirst().stream().anyMatch(r -> target.equals(r.getAddress()));
            }, 10);
        }

        controller.withIntent(new Intent("org.torlelor.android.intent.action.STATUS")).startCommand(0, 2);
        // Returns at once because the condition already holds, so isStatusON below is read
        // straight after STATUS without idling the looper.
        TestHost.waitFor(() -> true, 1);
        assertTrue(main.isStatusON());

        File acnPid = new File(app.getFilesDir(), "acn.pid");
        assertTrue(acnPid.exists());
        controller.withIntent(new Intent("org.torlelor.android.intent.action.STOP")).startCommand(0, 3);
        TestHost.waitFor(() -> RobogamService.getStatus().equals("OFF"), 20);
        TestHost.waitFor(() -> text(main, R.id.txt_connection_status).equals(app.getString(R.string.status_acn_disabled)), 5);
        // The pid file disappears only once the ACN process has ended.
        TestHost.waitFor(() -> !acnPid.exists(), 10);
        assertFalse(main.isStatusON());
        // Stored requests survive STOP.
        assertTrue(RequestEntityRepository.getInstance(app).getAllRequests().blockingFirst().size() > 0);

        // The old daemon is gone; a new START brings a new one up. The stop leaves pdnsd running,
        // so the test ends it here, before the new START's pdnsd writes its pid file.
        TestHost.stopDaemons(app);
        controller.withIntent(new Intent("org.torlelor.android.intent.action.START")).startCommand(0, 4);
        TestHost.waitFor(() -> RobogamService.getStatus().equals("ON"), 40);
        assertTrue(acnPid.exists());
        controller.withIntent(new Intent("org.torlelor.android.intent.action.STOP")).startCommand(0, 5);
        // Both must hold together: the status is OFF and the new ACN has removed its pid file.
        TestHost.waitFor(() -> RobogamService.getStatus().equals("OFF") && !acnPid.exists(), 20);
    }

    @Test
    public void startWithoutAcnConfigReportsTheFailureAndTurnsOff() throws Exception {
        app = TestHost.install();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        ServiceController<RobogamService> controller = Robolectric.buildService(RobogamService.class,
                new Intent("org.torlelor.android.intent.action.START")).create();
        // Service creation leaves acn.conf in the files folder; the delete must succeed, so START
        // then runs without a config.
        assertTrue(new File(app.getFilesDir(), "acn.conf").delete());
        // The log length before START marks where this start's lines begin, so the check below
        // ignores earlier text.
        int logged = ReportsRepository.getInstance().logs.length();
        controller.startCommand(0, 1);

        TestHost.waitFor(() -> ReportsRepository.getInstance().logs.substring(logged).contains(app.getString(org.torlelor.android.service.R.string.status_acn_shutting_down_)), 10);
        TestHost.waitFor(() -> RobogamService.getStatus().equals("OFF"), 20);
        assertFalse(main.isStatusON());
    }
}
