/*
 * Extends the barcode library's CaptureActivity without adding any code of its own.
 */
package org.torlelor.android.ui.ui_fragment;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
