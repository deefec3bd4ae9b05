/*
 * Single hook the login flow calls to hand control to its host for leaving toward the main screen.
 */
package org.torlelor.android.ui;

public interface LoginCallBack {
    void goToMainActivity();
}
