/*
 * Receives the cancel-button press from UpdatingDialog.
 */
package org.torlelor.android.ui.ui_fragment;

public interface UpdatingListener {
    void onCancel();
}
