/*
 * Callback interface that hands a listener a URL when an update is requested.
 */
package org.torlelor.android.ui.ui_fragment;

import java.net.URL;

public interface OnUpdateRequest {

    void onUpdateRequest(URL url);

}
