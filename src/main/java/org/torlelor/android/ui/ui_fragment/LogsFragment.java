/*
 * Fragment that shows a scrolling text log. When its view is created, it fills a TextView with the
 * log text ReportsRepository has gathered so far. It then subscribes to the RxBus log stream and
 * appends each incoming line through updateLog, which keeps the held lines bounded and rebuilds
 * the text when trimming. The subscription lives from onCreateView to onDestroyView. newInstance
 * shares one instance until onDestroy releases it.
 */
package org.torlelor.android.ui.ui_fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.Disposable;

import java.util.Vector;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.ReportsRepository;
import org.torlelor.android.util.RxBus;
import org.torlelor.android.util.ViewUtil;

@SuppressWarnings({"Convert2Diamond", "InstantiationOfUtilityClass"})
public class LogsFragment extends Fragment {

    // Shared instance returned by newInstance. onDestroy clears it only when the destroyed
    // fragment is this same instance, so an older fragment cannot clear a newer one.
    private static LogsFragment fragment;
    private TextView txtLogs;
    private View view;
    private Disposable disposable;
    private ScrollView logContainer;
    // shown log lines; trimmed once more than 200 are held
    private Vector<String> vctLogs = new Vector<>();
    // Fraction of 200 removed on each trim: (int)(0.3 * 200.0) gives the 60 oldest lines.
    private static double RATE_COUNT_LOG=0.3;

    @SuppressWarnings("EmptyMethod")
    public LogsFragment() {
        // Required empty public constructor
    }

    // Returns one shared instance until the activity holding it is destroyed; the Bundle is
    // attached only when that instance is first created.
    public static LogsFragment newInstance() {
        // Each lifecycle step passes its own index, from 0 here to 11 in onDetach, to
        // ViewUtil.lifecycleLog.
        ViewUtil.lifecycleLog(0);
        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new LogsFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_report_logs, container, false);
        initView();
        // The view starts with the repository's accumulated text. Lines that arrive later are
        // added by updateLog and are not written back to the repository.
        txtLogs.setText(ReportsRepository.getInstance().logs);
        return view;
    }

    private void initView() {
        txtLogs = view.findViewById(R.id.txt_log);
        logContainer = view.findViewById(R.id.log_container);
        // Posted to the view's message queue, so the scroll runs after the view is attached rather
        // than during inflation.
        logContainer.post(() -> logContainer.fullScroll(View.FOCUS_DOWN));

        // Subscribes once per view; onDestroyView disposes the subscription with the view.
        if (disposable == null) {
            disposable = RxBus.getInstance().getLog()
                .subscribe(item -> {
                    // Items that are not Strings are ignored. For each String line, a scroll to
                    // the bottom is queued on the main looper 2000 ms later.
                    if (item instanceof String) {
                        updateLog((String) item);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> logContainer.fullScroll(View.FOCUS_DOWN), 2000);
                    }
                }, Throwable::printStackTrace);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtil.lifecycleLog(5);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.lifecycleLog(6);
        // logContainer is set in onCreateView, which runs before onResume, so each time the
        // fragment is shown it returns to the newest line.
        logContainer.fullScroll(View.FOCUS_DOWN);
    }

    // Null lines and lines over 1000 characters are dropped. At 201 held lines, the oldest 60 are
    // removed and the text is rebuilt from the 141 that remain, which also discards the repository
    // text set in onCreateView. The new line is then appended, leaving 142. Lines are joined with
    // no separator.
    private void updateLog(String log) {
        if (log == null || log.length() > 1000) return;
        if (vctLogs.size() > 200) {
            vctLogs.subList(0, (int) (RATE_COUNT_LOG * 200.0)).clear();
            StringBuffer strUpdate = new StringBuffer();
            for (String str : vctLogs)
                strUpdate.append(str);
            txtLogs.setText(strUpdate.toString());
        }
        txtLogs.append(log);
        vctLogs.add(log);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtil.lifecycleLog(7);
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtil.lifecycleLog(8);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtil.lifecycleLog(9);
        // Disposing stops updates from reaching the destroyed view's TextView. Nulling the field
        // lets initView subscribe again for the next view.
        disposable.dispose();
        disposable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
        if (fragment == this) fragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }

    // Clears both the shown text and the held lines. txtLogs stays null until a view has been
    // created, hence the check.
    public void reset() {
        if (txtLogs != null) txtLogs.setText("");
        if (vctLogs != null) vctLogs.clear();
    }
}
