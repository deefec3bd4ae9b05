/**
 * Stand-in for the MaterialShowcaseView library (uk.co.deanwild:materialshowcaseview), which no registry
 * serves: shows its items one after another, once per sequence id (remembered in SharedPreferences).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS_PREFIX = "status_";

    private final Activity activity;
    private final String sequenceId;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String[]> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener onItemDismissedListener;
    private boolean started;

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasFired() {
        return prefs.getBoolean(STATUS_PREFIX + sequenceId, false);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.onItemDismissedListener = listener;
    }

    /** The target is not highlighted by this stand-in; only content and dismiss text are shown. */
    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        items.add(new String[]{content, dismissText});
        return this;
    }

    public void start() {
        if (started || hasFired()) {
            return;
        }
        started = true;
        showItem(0);
    }

    /**
     * Progress is kept only as a finished flag, so a sequence left part way starts again from its
     * first item. The library also stores the position reached and resumes from there.
     */
    private void showItem(int position) {
        if (position >= items.size()) {
            prefs.edit().putBoolean(STATUS_PREFIX + sequenceId, true).apply();
            return;
        }
        long delay = config == null ? 0 : config.getDelay();
        handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            String[] item = items.get(position);
            MaterialShowcaseView view = new MaterialShowcaseView(activity, item[0], item[1]);
            view.setOnDismissed(() -> {
                if (onItemDismissedListener != null) {
                    onItemDismissedListener.onDismiss(view, position);
                }
                showItem(position + 1);
            });
            view.show(activity);
        }, delay);
    }
}
