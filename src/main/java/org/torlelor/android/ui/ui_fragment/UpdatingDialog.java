/*
 * Dialog whose layout offers a cancel button; pressing it calls the UpdatingListener given to
 * newInstance.
 */
package org.torlelor.android.ui.ui_fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.torlelor.android.C1.R;

public class UpdatingDialog extends DialogFragment {
    private UpdatingListener listener;
    private View view;
    private Button btnCancel;
    public UpdatingDialog() {
    }
    public static UpdatingDialog newInstance(UpdatingListener listener) {
        UpdatingDialog frag = new UpdatingDialog();
        frag.listener = listener;
        return frag;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.updating_dialog, container, false);
        btnCancel = view.findViewById(R.id.btn_cancel);
        // Clears the window background so only the inflated layout's own drawing is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The press only calls the listener; this code does not dismiss the dialog.
        btnCancel.setOnClickListener(v -> listener.onCancel());
        return view;
    }
}
