/*
 * Hosts the login screen. It forces the "fa" locale, adds the login fragment on a fresh start,
 * and, when that fragment calls goToMainActivity, starts the main activity and closes itself.
 */
package org.torlelor.android.ui.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.RobogamMainActivity;
import org.torlelor.android.ui.LoginCallBack;
import org.torlelor.android.ui.ui_fragment.LoginFragment;

public class LoginActivity extends AppCompatActivity implements LoginCallBack {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the inflated layout resolves its strings
        // with it.
        LocaleHelper.setLocale(getResources(), "fa");
        setContentView(R.layout.activity_login);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // The fragment receives the LOGIN position's ordinal as its mode.
            LoginFragment loginFragment = new LoginFragment(LoginFragment.Position.LOGIN.ordinal());
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Tagged with the class's simple name so it can be looked up again by tag.
            t.add(R.id.frmlayoutview, loginFragment, LoginFragment.class.getSimpleName());
            t.commit();
        }
    }

    @Override
    public void goToMainActivity() {
        startActivity(new Intent(this, RobogamMainActivity.class));
        // finish removes the login screen from the back stack, so Back from the main activity does
        // not return here.
        finish();
    }
}
