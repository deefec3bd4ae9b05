/*
 * Drives RobogamMainActivity under Robolectric and checks its start-up and connect paths. Start-up
 * should end the screen, with a toast, when there is no network, when the native library folder
 * lacks the ACN binary, or when the build looks rooted. A download-complete broadcast with no live
 * update dialog should report a missing file. The date should fall back to the device clock when
 * NTP never answers. Connecting while unregistered should open the register screen without
 * starting the VPN service. Most checks read Robolectric's latest toast.
 */
package org.torlelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.torlelor.android.C1.R;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.Registry;
import org.torlelor.android.util.SNTPClient;

/**
 * The main screen's start-up checks, and the connect button while the app is not registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application with the app's statics cleared, a Wi-Fi network, the
        // native folder under target/native and the loopback servers, so earlier tests leave
        // nothing behind.
        app = TestHost.install();
    }

    @Test
    public void startEndsWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities with no transport replace the Wi-Fi ones install set, so the app's
        // connectivity check fails.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        // The activity finishes itself during setup. The toast is matched with contains because it
        // may carry more text than the string resource.
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.check_internet_connection_first_launch)));
    }

    @Test
    public void startEndsWithoutTheAcnBinary() throws Exception {
        // An empty temporary directory as the native library folder, so the app's lookup of the
        // ACN binary finds nothing.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("nolibs").toString();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.check_acn_version)));
    }

    @Test
    public void startEndsOnARootedDevice() {
        // Build tags of test-keys are enough for the app to treat the device as rooted.
        ShadowBuild.setTags("test-keys");
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(app.getString(R.string.root_mode), ShadowToast.getTextOfLatestToast());
        // No fragment was added, so the screen ended before any page was shown.
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void downloadCompletedAfterARestartOrARotationSaysTheFileIsMissing() throws Exception {
        // The process that started the download and showed its dialog is gone.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling the main looper delivers the broadcast to the app's receiver before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.file_does_not_exists)));

        // The screen that showed the dialog is rotated while the download runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage permissions are granted before start, so the update request goes straight to the
        // download dialog.
        ActivityController<RobogamMainActivity> screen = Robolectric.buildActivity(RobogamMainActivity.class).setup();
        // Only the dialog and the later broadcast matter here, so the download from this address
        // never has to succeed.
        screen.get().onUpdateRequest(new URL("http://127.0.0.1/robogam-3.0.1.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("UpdatingDialog").isAdded());
        // Recreating replaces the activity whose fragment manager held the dialog, as a rotation
        // does.
        screen.recreate();
        // Reset so the assertion below can only pass on a toast raised by the second broadcast.
        ShadowToast.reset();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.file_does_not_exists)));
    }

    @Test
    public void dateFallsBackToTheDeviceWhenNtpIsSilent() throws Exception {
        // A loopback socket that never replies, so every SNTP request to it times out.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The next test's install points the port back at TestHost's responder.
            SNTPClient.ntpPort = silent.getLocalPort();
            // Cleared so the wait below ends only once the app has written a date of its own.
            Registry.setSNTPDate("");
            RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
            // Fifteen seconds leaves room for the SNTP timeout before the fallback runs.
            TestHost.waitFor(() -> !Registry.getSNTPDate().isEmpty(), 15);
        }
        // In Latin digits, as the server's date is kept, so that dates compare.
        String today = AppUtils.convertPersianToEnglish(AppUtils.getDateManual(TimeZone.getTimeZone("Asia/Tehran")));
        // The fallback date is taken in Tehran time and must reach both Registry and the stored
        // last-date setting.
        assertEquals(today, Registry.getSNTPDate());
        assertEquals(today, Prefs.getSetting("last-date"));
    }

    @Test
    public void connectWhileUnregisteredOpensRegisterAndRefusesACode() throws Exception {
        // A fixed device id, so the register screen and the clipboard can be checked against known
        // text.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d41402abc4b2a76");
        // Granted before start, so no permission prompt interrupts the launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        // The date from the NTP server reaches the registration checks.
        TestHost.waitFor(() -> !Registry.getSNTPDate().isEmpty(), 10);

        // The status logo is the connect button.
        main.findViewById(R.id.img_status_logo).performClick();
        // The user lets the app set up a VPN.
        Intent prepare = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(prepare, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> {
            Fragment register = main.getSupportFragmentManager().findFragmentByTag("RegisterFragment");
            return register != null && register.isVisible();
        }, 5);
        // Drains every started service and checks that none was START, so an unregistered user
        // never brings the VPN up.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse("org.torlelor.android.intent.action.START".equals(sent.getAction()));
        }

        assertEquals("5d41402abc4b2a76", ((TextView) main.findViewById(R.id.txtImei)).getText().toString());
        main.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5d41402abc4b2a76", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.register_copied), ShadowToast.getTextOfLatestToast());

        EditText code = main.findViewById(R.id.edtActivationCode);
        // An empty code raises no toast of its own, so the latest one is still the copy message.
        code.setText("");
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.register_copied), ShadowToast.getTextOfLatestToast());
        // This code is not valid for the shown id, so submit fails and the user stays
        // unregistered.
        code.setText("QUJDREVGR0g=");
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.register_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(Registry.getIsUserRegistry());
    }
}
