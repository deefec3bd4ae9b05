/*
 * Shows a growing ACN log in a scrolling text view. onCreateView fills the view with
 * ReportsRepository's accumulated acnLogs, then subscribes to the RxBus log stream; each String
 * received is appended and the view is scrolled to the bottom. newInstance hands out one cached
 * instance until that instance is destroyed. The subscription lasts from view creation to
 * onDestroyView, and updateLogACN caps the kept entries by dropping the oldest block.
 */
package org.torlelor.android.ui.ui_fragment;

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

public class LogsAcnFragment extends Fragment {

    /**
     * Shared cache for newInstance; onDestroy clears it only if it still points at this instance.
     */
    private static LogsAcnFragment fragment;
    private View view;
    private TextView txtLogsACN;
    private ScrollView logACNContainer;
    private Disposable disposableACN;
    /**
     * Holds only the entries received since subscribing; the repository text shown at creation is
     * not in it.
     */
    private Vector<String> vctLogsACN = new Vector<>();

    /**
     * The fraction of the 200-entry limit removed on each trim: 0.3 × 200 = 60 entries.
     */
    private static double RATE_COUNT_LOG = 0.3;


    public static LogsAcnFragment newInstance() {

        ViewUtil.lifecycleLog(0);
        if (fragment == null) {
            Bundle argument = new Bundle();
            fragment = new LogsAcnFragment();
            fragment.setArguments(argument);
        }
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ViewUtil.lifecycleLog(1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        view = inflater.inflate(R.layout.fragment_report_acn_logs, container, false);
        initView();
        txtLogsACN.setText(ReportsRepository.getInstance().acnLogs);
        return view;
    }


    private void initView() {
        txtLogsACN = view.findViewById(R.id.txt_acn_log);
        logACNContainer = view.findViewById(R.id.acn_log_container);
        logACNContainer.post(() -> logACNContainer.fullScroll(View.FOCUS_DOWN));

        // The null check prevents a second subscription; onDestroyView disposes it and sets it to
        // null, so the next view subscribes again.
        if (disposableACN == null) {
            disposableACN = RxBus.getInstance().getLogACN()
                    .subscribe(o -> {
                        if(o instanceof String) {
                            updateLogACN((String) o);
                            // The scroll to the newest line is posted on the main looper two
                            // seconds later.
                            new Handler(Looper.getMainLooper()).postDelayed(() ->  logACNContainer.fullScroll(View.FOCUS_DOWN), 2000);
                        }
                    } , Throwable::printStackTrace);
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

        // Jumps to the newest text each time the screen comes back.
        logACNContainer.fullScroll(View.FOCUS_DOWN);
    }

    // Once more than 200 entries are kept, the oldest ones are dropped and the text is rebuilt
    private void updateLogACN(String log) {
        // Null entries and entries over 1000 characters are ignored.
        if (log == null || log.length() > 1000) {
            return;
        }
        // The trim starts at 201 entries. The first 60 are removed and the remaining 141 are
        // rewritten as the text, then the new entry makes 142. The rewrite also drops the
        // repository text shown at creation.
        if (vctLogsACN.size() > 200) {
            vctLogsACN.subList(0, (int) (RATE_COUNT_LOG * 200)).clear();
            StringBuffer allLogs = new StringBuffer();

            for (String oldLog : vctLogsACN) {
                allLogs.append(oldLog);
            }

            txtLogsACN.setText(allLogs.toString());
        }

        txtLogsACN.append(log);
        vctLogsACN.add(log);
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
        disposableACN.dispose();
        disposableACN = null;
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

    public void reset() {

        // reset may be called before any view exists, so the text view is checked before it is
        // cleared.
        if (txtLogsACN != null) {
            txtLogsACN.setText("");
        }

        if (vctLogsACN != null) {
            vctLogsACN.clear();
        }

    }
}
