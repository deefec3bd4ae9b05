/*
 * Holds the views of one app row and fills them: configWith sets the name and an icon looked up by
 * package, and changeButton styles the select button. The adapter uses the two getters to attach
 * click listeners to the whole row and to the button separately.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.AppEntity;

public class AppViewHolder extends RecyclerView.ViewHolder {

    private TextView txtAppName;
    private ImageView imgAppIcon;
    private Button btnAppSelector;
    private ConstraintLayout appMainContainer;

    /**
     * Views are found once here, so every later call reuses them.
     */
    public AppViewHolder(@NonNull View itemView) {
        super(itemView);
        txtAppName = itemView.findViewById(R.id.txt_app_name);
        imgAppIcon = itemView.findViewById(R.id.app_icon);
        btnAppSelector = itemView.findViewById(R.id.btn_app_select);
        appMainContainer = itemView.findViewById(R.id.app_main_container);
    }

    /**
     * Returns the row's container so a click anywhere on the row can be handled.
     */
    public View getClickableComponent() {
        return appMainContainer;
    }

    public Button getButtonForClick() {
        return btnAppSelector;
    }

    /**
     * When anonymized is true, the button gets the filled background, white text
     * and the choosen label. Otherwise it gets the outline style.
     */
    public void changeButton(Context context, boolean anonymized) {
        if(anonymized) {
            btnAppSelector.setText(context.getString(R.string.choosen));
            btnAppSelector.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            btnAppSelector.setBackground(ContextCompat.getDrawable(context, R.drawable.app_btn_back_fill));
        }else {
            btnAppSelector.setText(context.getString(R.string.choose));
            btnAppSelector.setTextColor(ContextCompat.getColor(context, R.color.font_enable));
            btnAppSelector.setBackground(ContextCompat.getDrawable(context, R.drawable.app_btn_back));
        }
    }

    /**
     * Sets only the name and icon; the button style comes from changeButton, which the adapter
     * calls after this.
     */
    public void configWith(Context context, AppEntity model) {
        txtAppName.setText(model.getName());
        try {
            // If the package is not found, the row shows the default app icon.
            imgAppIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(model.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            imgAppIcon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
        }
    }
}
