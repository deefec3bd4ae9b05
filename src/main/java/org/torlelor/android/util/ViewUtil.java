/*
 * Small UI helpers: a lifecycle logger that names its caller from the stack, toasts marked by
 * kind, a status tint for the logo and setup for the bottom navigation bar.
 */
package org.torlelor.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.torlelor.android.C1.R;

public class ViewUtil {
    private static final String TAG = "Lifecycle";
    private static final String[] STEPS = {"newInstance", "onAttach", "onCreate", "onCreateView",
            "onActivityCreated", "onStart", "onResume", "onPause", "onStop", "onDestroyView",
            "onDestroy", "onDetach"};

    public enum ToastModeType {ERROR, WARNING, SUCCESS}

    /**
     * Logs a lifecycle step of the calling screen: 0 is newInstance and 11 onDetach, in lifecycle
     * order.
     */
    public static void lifecycleLog(int step) {
        // On Android, index 3 skips the stack-trace frames and lifecycleLog's own frame, so it
        // names the method that called lifecycleLog; calling it through another helper would name
        // that helper instead.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // A step outside 0 to 11 is logged as its number, for example 12 gives "(12)".
        String name = step >= 0 && step < STEPS.length ? STEPS[step] : String.valueOf(step);
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + " (" + name + ")");
    }

    public static void ToastMaker(Context context, String message, ToastModeType type) {
        // Errors stay up long; warnings and successes stay up short.
        Toast.makeText(context, prefix(type) + message, type == ToastModeType.ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static String prefix(ToastModeType type) {
        switch (type) {
            case ERROR:
                return "✖ ";
            case WARNING:
                return "⚠ ";
            default:
                return "✔ ";
        }
    }

    /**
     * Tints the status logo: 1 on, 0 starting, -1 off, -2 stopping.
     */
    public static void changeImageViewStatus(Context context, ImageView imageView, int status) {
        int color;
        switch (status) {
            case 1:
                color = R.color.success_green;
                break;
            case 0:
                color = R.color.status_starting;
                break;
            case -2:
                color = R.color.status_stopping;
                break;
            // Any other value, -1 included, gets the disabled colour.
            default:
                color = R.color.nav_disable;
        }
        // The colour id is resolved to a colour before tinting, because setColorFilter takes a
        // colour, not an id.
        imageView.setColorFilter(ContextCompat.getColor(context, color));
    }

    /**
     * Labels every item, keeps the items in place and gives them the app's font.
     */
    public static void setupBottomNavigationView(Context context, BottomNavigationViewEx bottomNavigationView) {
        // The font is read from assets on every call.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        bottomNavigationView.enableShiftingMode(false)
                .enableItemShiftingMode(false)
                .setTypeface(typeface);
    }
}
