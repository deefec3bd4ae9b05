/*
 * Shows the app description text in a fragment. newInstance hands out one static cached instance,
 * created with an empty arguments bundle on the first call. onCreateView inflates the layout,
 * keeps its root in view, and initView then fills the text view from it. The factory and each
 * lifecycle callback call ViewUtil.lifecycleLog with a step number, from 0 in newInstance through
 * 1 to 11 in lifecycle order from onAttach to onDetach. Nothing in this class clears the cached
 * instance, so every later newInstance call returns the same object.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.torlelor.android.C1.R;
import org.torlelor.android.util.ViewUtil;

public class AboutFragment extends Fragment {
    /**
     * Set once by newInstance and never reset here.
     */
    private static AboutFragment fragment;

    private View view;
    private TextView txtAbout;



    public static AboutFragment newInstance() {
        ViewUtil.lifecycleLog(0);
        // Creates the instance only when none is cached; later calls skip this and reuse the first
        // object.
        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new AboutFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        view = inflater.inflate(R.layout.fragment_about, container, false);
        // initView depends on view being assigned just above, since it searches inside it.
        initView();

        return view;
    }

    private void initView() {

        txtAbout  = view.findViewById(R.id.txt_acn_about);
        // Loads the text by resource id, so it follows the active locale's strings.
        txtAbout.setText(R.string.app_description);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }
}
