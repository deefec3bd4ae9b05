package org.torlelor.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.torlelor.android.C1.R;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.TestHost;

/**
 * The PIN gate, from a new user's first start. Also the README's start command: it prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.install();
    }

    private static void enterPin(View screen, String pin) {
        int[] ids = {R.id.edtPassword1, R.id.edtPassword2, R.id.edtPassword3, R.id.edtPassword4};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(i < pin.length() ? pin.substring(i, i + 1) : "");
        }
        screen.findViewById(R.id.btnAction).performClick();
    }

    static void printScreen(String title, View view) {
        System.out.println("---- " + title + " ----");
        printTexts(view);
    }

    private static void printTexts(View view) {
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

        enterPin(screen, "1234");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RobogamMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        RobogamMainActivity main = Robolectric.buildActivity(RobogamMainActivity.class, next).setup().get();
        TestHost.waitFor(() -> main.findViewById(R.id.txt_connection_status) != null, 10);
        printScreen("Main screen", main.findViewById(android.R.id.content));
        assertTrue(main.findViewById(R.id.main_bottom_nav).isShown());
        assertTrue(main.findViewById(R.id.img_status_logo).isShown());
    }
}
