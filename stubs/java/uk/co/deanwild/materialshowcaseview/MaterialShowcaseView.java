/**
 * Stand-in for the MaterialShowcaseView library (uk.co.deanwild:materialshowcaseview), which no registry
 * serves: a plain full-screen dark overlay on the activity's decor view with a text and a dismiss button
 * (no animation, no highlight cut-out).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    /** Id of the dismiss button, for lookups like decorView.findViewById(DISMISS_BUTTON_ID). */
    public static final int DISMISS_BUTTON_ID = 0x7e000001;

    private Runnable onDismissed;
    private boolean dismissed;

    /**
     * Only code in this package can build the overlay, and only from a text and a dismiss label.
     * The library's view has public constructors and a Builder with many more options.
     */
    MaterialShowcaseView(Context context, String content, String dismissText) {
        super(context);
        setBackgroundColor(0xCC000000);
        setClickable(true);

        int padding = dp(24);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setText(content);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setGravity(Gravity.CENTER);
        box.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button button = new Button(context);
        button.setId(DISMISS_BUTTON_ID);
        button.setText(dismissText);
        button.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        box.addView(button, buttonParams);

        addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the overlay; the first call also tells the owning sequence. */
    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
