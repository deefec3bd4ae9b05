/*
 * Prepares the Robolectric application the tests run against. install clears app statics that
 * would otherwise keep an earlier test's context and screens. It also points the native library
 * folder at target/native, reports a Wi-Fi network, and aims the update and SNTP clients at a
 * loopback HTTP server and NTP responder. The servers start once per JVM and read the volatile
 * updateJson and ntpTime on every request, so a test can change the answers at any time. waitFor,
 * finishTour and stopDaemons let tests wait on the main looper, get past the first-start tour and
 * end leftover native processes.
 */
package org.torlelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.torlelor.android.ui.ui_fragment.HomeFragment;
import org.torlelor.android.ui.ui_fragment.UpdateFragment;
import org.torlelor.android.util.SNTPClient;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * What the device gives the app here: the native stand-ins in its native library folder, a
 * network, and an NTP and update server on this machine.
 */
public final class TestHost {
    /** The JSON the update server answers with; null answers 404. */
    public static volatile String updateJson = "{\"latestVersion\":\"3.0.0\",\"url\":\"http://127.0.0.1/robogam.apk\"}";
    /** The time the NTP server gives, in ms since 1970. */
    public static volatile long ntpTime = System.currentTimeMillis();
    /**
     * Both servers are created once and shared by every test in the JVM, so their ports stay fixed
     * for the whole run.
     */
    private static HttpServer http;
    private static DatagramSocket ntp;

    private TestHost() {
    }

    /**
     * Call this before building any activity or service, since it resets statics those classes
     * read on creation.
     */
    public static Application install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app keeps its first context and screens in statics; each test has a new application.
        String[][] statics = {{"org.torlelor.android.service.util.Prefs", "prefs"},
                {"org.torlelor.android.ui.ui_fragment.HomeFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.HomeFragment", "adapter"},
                {"org.torlelor.android.ui.ui_fragment.AppsFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.ReportFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.LogsFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.LogsAcnFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.RequestsFragment", "fragment"},
                {"org.torlelor.android.ui.ui_fragment.RequestsFragment", "logicalCallBack"},
                {"org.torlelor.android.ui.ui_fragment.SettingFragment", "fragment"},
                {"org.torlelor.android.data.AppEntityRepository", "instance"},
                {"org.torlelor.android.util.Registry", "isInit"}};
        for (String[] name : statics) {
            // Reflection by class and field name reaches private statics. Boolean fields get false
            // instead of null because Field.set cannot store null into a primitive.
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // A relative path, resolved against the working directory of the test run.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // A Wi-Fi transport on the active network makes the app's internet check pass.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        startServers();
        HomeFragment.updatePath = UpdateFragment.updatePath = "http://127.0.0.1:" + http.getAddress().getPort() + "/update.json";
        SNTPClient.ntpServer = "127.0.0.1";
        SNTPClient.ntpPort = ntp.getLocalPort();
        return app;
    }

    /**
     * Synchronized with a null check, so only the first call creates servers and later installs
     * reuse them.
     */
    private static synchronized void startServers() throws Exception {
        if (http != null) {
            return;
        }
        // Port 0 takes a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/update.json", exchange -> {
            String body = updateJson;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // When updateJson is null the reply is 404, and a length of -1 means no body.
            // Otherwise it is 200 with the exact byte count of the UTF-8 JSON.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread ntpThread = new Thread(() -> {
            // One 48-byte buffer serves as both request and reply, so the fields the responder
            // does not set go back as the client sent them.
            byte[] buffer = new byte[48];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    ntp.receive(request);
                    // NTP counts seconds from 1900, not 1970, hence the offset added to Unix
                    // seconds. An ntpTime of 1000 ms gives 2208988801.
                    long seconds = ntpTime / 1000 + 2208988800L;
                    buffer[0] = 0x1C; // version 3, mode 4 (server)
                    // Writes bytes 40 to 43, the transmit timestamp's seconds, high byte first:
                    // i=0 shifts by 24, and i=3 by 0.
                    for (int i = 0; i < 4; i++) {
                        buffer[40 + i] = (byte) (seconds >>> (24 - 8 * i));
                    }
                    ntp.send(new DatagramPacket(buffer, 48, request.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so the endless receive loop does not keep the JVM alive after the
        // tests.
        ntpThread.setDaemon(true);
        ntpThread.start();
    }

    /** Ends the ACN and pdnsd stand-ins a test's service left running, by their pid files. */
    public static void stopDaemons(Context app) throws Exception {
        // pdnsd is checked first, then acn, and a name is skipped when its pid file is absent.
        for (String name : new String[]{"pdnsd.pid", "acn.pid"}) {
            File pid = new File(app.getFilesDir(), name);
            if (pid.exists()) {
                // ifPresent skips a pid that no longer runs. A pid file that is not a number makes
                // parseLong throw.
                ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
            }
        }
    }

    /** Dismisses the home screen's first-start tour, as a new user does. */
    public static void finishTour(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // The tour's dismiss button appears only after the home screen has laid out, so it is
        // waited for before the click.
        waitFor(() -> decor.findViewById(MaterialShowcaseView.DISMISS_BUTTON_ID) != null, 5);
        decor.findViewById(MaterialShowcaseView.DISMISS_BUTTON_ID).performClick();
    }

    /** Runs the main looper and its clock until the condition holds, letting other threads work. */
    public static void waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The condition is tested before any idling, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // idleFor moves the paused looper's clock forward 50 ms, so delayed posts fire. The
            // sleep gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
