/*
 * Shows a dialog with a fixed reminder title, the message given to newInstance, and a single
 * button that closes it. The message travels in the fragment arguments, so it is still there when
 * the dialog is recreated.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import org.torlelor.android.C1.R;

public class CustomAlertDialog extends DialogFragment {

    private TextView label, messageLabel;
    private Button btnOk;
    /**
     * Set by newInstance. onCreateView takes its strings from the fragment's own context, which a
     * dialog restored without newInstance also has.
     */
    private Context context;
    private View view;
    private String message;

    public static CustomAlertDialog newInstance(Context context, String message) {
        Bundle args = new Bundle();
        CustomAlertDialog fragment = new CustomAlertDialog();
        fragment.context = context;
        // The message is stored under the "title" key but is shown as the body text. The title is
        // always the reminder string.
        args.putString("title", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.custom_alert_dialog, container, false);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        btnOk = view.findViewById(R.id.btn_submit);
        label = view.findViewById(R.id.alert_title);
        messageLabel = view.findViewById(R.id.alert_message);
        // Without arguments, the title, message and button keep the text set in the layout.
        if (getArguments() != null) {
            message = getArguments().getString("title");
            label.setText(getString(R.string.reminder));
            messageLabel.setText(message);
            btnOk.setText(R.string.realized);
        }
        // Dismissing is the only action: the button reports no result to the caller.
        btnOk.setOnClickListener(v -> dismiss());
        return view;
    }
}
