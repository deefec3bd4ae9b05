/*
 * Builds a settings row from its layout attributes. The constructor reads the title, key,
 * placeholder, maximum length and input mode once, inflates the row into itself and shows the
 * value Prefs holds for the key. The getters hand those attributes to whoever edits the setting.
 * setTextValue only changes the shown text and does not write Prefs.
 */
package org.torlelor.android.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.torlelor.android.C1.R;
import org.torlelor.android.service.util.Prefs;

/**
 * A settings row: its title and the value stored in Prefs under its key. Input mode 0 asks for
 * digits.
 */
public class SettingView extends FrameLayout {
    private final String title;
    private final String settingKey;
    private final String placeholder;
    private final int maxLength;
    private final int inputMode;
    private final View container;
    private final TextView txtValue;

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingView);
        title = a.getString(R.styleable.SettingView_settingTitle);
        settingKey = a.getString(R.styleable.SettingView_settingKey);
        placeholder = a.getString(R.styleable.SettingView_settingPlaceholder);
        // An absent maxLength reads as 0 and an absent input mode as 1.
        maxLength = a.getInt(R.styleable.SettingView_settingMaxLength, 0);
        inputMode = a.getInt(R.styleable.SettingView_settingInputMode, 1);
        // Recycled only after the last read, because the TypedArray can't be read afterwards.
        a.recycle();

        // The row is attached to this frame, so the findViewById calls below find its children;
        // they must come after this.
        LayoutInflater.from(context).inflate(R.layout.view_setting, this, true);
        container = findViewById(R.id.setting_container);
        ((TextView) findViewById(R.id.setting_title)).setText(title);
        txtValue = findViewById(R.id.setting_value);
        setTextValue(Prefs.getSetting(settingKey));
    }

    public View getClickableComponent() {
        return container;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The Prefs key of this setting.
     */
    public String getSettingValue() {
        return settingKey;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getInputMode() {
        return inputMode;
    }

    public void setTextValue(String value) {
        txtValue.setText(value);
    }
}
