package org.torlelor.android.data;

/**
 * The entries of the home screen's side menu.
 */
public enum MenuItem {
    ABOUT, REGISTER, CONNECTION_DETAIL, REQUESTS, CHANGEPASS, UPDATE, FORCE_STOP, EXIT
}
