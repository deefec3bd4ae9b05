/*
 * Exercises LoginActivity's PIN screen and the change-PIN fragment under Robolectric. It covers
 * the first PIN setup leading to the main screen, login with a stored PIN, and a lockout after
 * three wrong PINs that holds across new screens. It also checks that the PIN is not stored as
 * Base64 of its digits and that an old Base64 PIN is rewritten on login. Rotation, release of a
 * destroyed screen and changing the PIN are covered too. The PIN and the wrong-attempt count
 * persist in preferences, so later screens in a test see what earlier ones stored. printScreen
 * writes each screen's visible texts to stdout.
 */
package org.torlelor.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.ui_fragment.LoginFragment;

/**
 * The PIN gate, from a new user's first start. Also the README's start command: it prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // A fresh application per test, with the static Prefs cleared, so no stored PIN or attempt
        // count carries over.
        TestHost.install();
    }

    /** Types one digit at a time into the focused box, as a user would, then presses the button. */
    private static void enterPin(View screen, String pin) {
        // Each digit goes into whichever box has focus. The 200 ms of looper time lets the screen
        // move focus to the next box before the next digit. An empty pin types nothing and only
        // presses the button.
        for (char digit : pin.toCharArray()) {
            ((EditText) screen.findFocus()).setText(String.valueOf(digit));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        screen.findViewById(R.id.btnAction).performClick();
    }

    static void printScreen(String title, View view) {
        System.out.println("---- " + title + " ----");
        printTexts(view);
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree. Shown TextViews with text are
        // printed, which also covers subclasses such as EditText and Button.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void newPinOpensMainScreenWithBottomBar() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = login.findViewById(android.R.id.content);
        printScreen("PIN screen", screen);
        assertEquals(login.getString(R.string.select_password), ((TextView) screen.findViewById(R.id.txtًRequest)).getText().toString());

        // An empty PIN raises the length error and keeps the screen open.
        enterPin(screen, "");
        assertEquals(login.getString(R.string.error_len_password), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // On a first start the PIN is stored and the main screen opens without a second entry.
        enterPin(screen, "1234");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RobogamMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The main screen is built from the intent the login screen started.
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class, next).setup().get();
        // The status text belongs to the home page, which may load after setup returns.
        TestHost.waitFor(() -> main.findViewById(R.id.txt_connection_status) != null, 10);
        printScreen("Main screen", main.findViewById(android.R.id.content));
        assertTrue(main.findViewById(R.id.main_bottom_nav).isShown());
        assertTrue(main.findViewById(R.id.img_status_logo).isShown());
    }

    /**
     * The first screen stores 1234 on first start. The returned second screen then asks for that
     * PIN.
     */
    private static LoginActivity loginWithStoredPin() {
        enterPin(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(android.R.id.content), "1234");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void rightPinLogsInAndThreeWrongOnesLockTheInputs() {
        LoginActivity login = loginWithStoredPin();
        View screen = login.findViewById(android.R.id.content);
        assertEquals(login.getString(R.string.enter_password), ((TextView) screen.findViewById(R.id.txtًRequest)).getText().toString());
        enterPin(screen, "1234");
        assertTrue(login.isFinishing());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen = login.findViewById(android.R.id.content);
        // Attempts 1 and 2 leave the first box enabled, and attempt 3 disables it.
        for (int attempt = 1; attempt <= 3; attempt++) {
            enterPin(screen, "9999");
            assertTrue(screen.findViewById(R.id.edtPassword1).isEnabled() == (attempt < 3));
        }
        assertFalse(login.isFinishing());
        // Still locked when the screen is opened again within the wait.
        View again = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(android.R.id.content);
        // A newly built screen is still locked, so the lock is kept outside the activity.
        assertFalse(again.findViewById(R.id.edtPassword4).isEnabled());
    }

    @Test
    public void wrongPinsStillCountAfterARestart() {
        // Two wrong PINs here and one on a new screen make three, which locks. The count therefore
        // survives a restart.
        View screen = loginWithStoredPin().findViewById(android.R.id.content);
        enterPin(screen, "9999");
        enterPin(screen, "9999");
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(android.R.id.content);
        enterPin(screen, "9999");
        assertFalse(screen.findViewById(R.id.edtPassword1).isEnabled());
    }

    @Test
    public void pinIsKeptAsAHashAndAPinKeptBeforeStillLogsIn() {
        SharedPreferences prefs = Prefs.getSharedPrefs(RuntimeEnvironment.getApplication());
        loginWithStoredPin();
        // The stored value, decoded from Base64, is not the PIN's digits.
        assertNotEquals("1234", new String(Base64.decode(prefs.getString("Password", ""), Base64.DEFAULT)));

        // commit writes the old Base64 form synchronously, before the next screen reads it.
        prefs.edit().putString("Password", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterPin(login.findViewById(android.R.id.content), "1234");
        assertTrue(login.isFinishing());
        // After a login with the old form, the stored value has been rewritten.
        assertNotEquals("1234", new String(Base64.decode(prefs.getString("Password", ""), Base64.DEFAULT)));
    }

    @Test
    public void rotatedPinScreenIsShownOnceAndStillLogsIn() {
        loginWithStoredPin();
        ActivityController<LoginActivity> rotated = Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        LoginActivity login = rotated.get();
        // After recreation the frame holds one child, so the PIN fragment was not added a second
        // time.
        assertEquals(1, ((ViewGroup) login.findViewById(R.id.frmlayoutview)).getChildCount());
        enterPin(login.findViewById(android.R.id.content), "1234");
        assertTrue(login.isFinishing());
    }

    @Test
    public void closedPinScreenIsReleased() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        WeakReference<LoginActivity> closed = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        // The controller also holds the activity, so it is dropped too.
        screen = null;
        // Idling runs posts still pending for the destroyed screen, so they no longer hold it.
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 20 collections, 50 ms apart. The reference is null only when nothing else keeps
        // the screen.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    @Test
    public void changePinAsksTheOldOneFirst() throws Exception {
        loginWithStoredPin();
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class).setup().get();
        main.loadFragment(new LoginFragment(LoginFragment.Position.CHANGEPASS.ordinal()));
        TestHost.waitFor(() -> main.findViewById(R.id.edtPassword1) != null, 5);
        // The fragment sits in the main activity, so enterPin gets the root view in order to find
        // the focused box.
        View screen = main.findViewById(R.id.btnAction).getRootView();
        TextView request = screen.findViewById(R.id.txtًRequest);
        assertEquals(main.getString(R.string.old_password), request.getText().toString());
        // A wrong old PIN keeps asking for the old one.
        enterPin(screen, "4321");
        assertEquals(main.getString(R.string.old_password), request.getText().toString());
        enterPin(screen, "1234");
        assertEquals(main.getString(R.string.new_password), request.getText().toString());
        // The new PIN is saved after one entry, with the save toast.
        enterPin(screen, "5678");
        assertEquals(main.getString(R.string.save_password), ShadowToast.getTextOfLatestToast());

        // A new login screen accepts the changed PIN.
        View relogin = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(android.R.id.content);
        enterPin(relogin, "5678");
        assertTrue(((LoginActivity) relogin.getContext()).isFinishing());
    }
}
