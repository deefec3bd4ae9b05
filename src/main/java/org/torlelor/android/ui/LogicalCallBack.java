/*
 * Declares the operations a host exposes to its fragments: service start and stop, a status query,
 * fragment loading and navigation, and resets.
 */
package org.torlelor.android.ui;

import androidx.fragment.app.Fragment;

public interface LogicalCallBack {
    void forceStop();

    void resetProxy();

    void logout();

    void loadFragment(Fragment fragment);

    void stopRobogamServiceFromFragment();

    void startRobogamServiceFromFragment();

    boolean isStatusON();

    void showHome();

    void checkTimes();

    void resetLog();
}
