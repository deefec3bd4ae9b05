/*
 * Report screen built around a tabbed ViewPager, handed out as one shared instance by newInstance.
 * Each time its view is created, it starts ReportsRepository listening, then inflates the layout.
 * It attaches a ReportsViewPagerAdapter built on the child fragment manager, links the TabLayout
 * to the pager, and selects the second tab. Finally, it sets a font loaded from assets on every
 * tab label. Tab selection moves the pager, and onDestroy releases the shared instance.
 */
package org.torlelor.android.ui.ui_fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.ReportsRepository;
import org.torlelor.android.util.ViewUtil;

public class ReportFragment extends Fragment{

    private View view;
    /**
     * onDestroy clears this only when the destroyed fragment is the same instance.
     */
    private static ReportFragment fragment;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    @SuppressWarnings("EmptyMethod")
    public ReportFragment() {
        // Required empty public constructor
    }

    /**
     * Returns one shared instance until the activity holding it is destroyed.
     */
    public static ReportFragment newInstance() {
        // Each lifecycle step passes its own index, from 0 here to 11 in onDetach, to
        // ViewUtil.lifecycleLog.
        ViewUtil.lifecycleLog(0);
        if (fragment == null) {
            Bundle args = new Bundle();
            fragment = new ReportFragment();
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

        // Called on every view creation, before inflation, not once per fragment instance.
        ReportsRepository.getInstance().startListening();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_report, container, false);
        initView();
        return view;
    }

    private void initView() {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.reportViewPager);
        // The pager does not save or restore its own state, so after recreation the selected page
        // comes from the tab selection below.
        viewPager.setSaveEnabled(false);
        // The pages are held by this fragment's child manager, not the activity's manager.
        ReportsViewPagerAdapter adapter = new ReportsViewPagerAdapter(getChildFragmentManager(),
            getActivity());

        viewPager.setAdapter(adapter);
        // Tabs are built from the adapter's pages. getTabAt(1) therefore needs at least two pages,
        // and selecting it makes the second page current.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(1).select();

        // Selecting a tab moves the pager to the same position. Unselecting and reselecting do
        // nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Must run after setupWithViewPager, because the tab views it styles are created there.
        changeTabFont();
    }

    /**
     * Relies on the TabLayout's first child being the strip that holds one ViewGroup per tab.
     * Every TextView inside each tab gets the asset font in normal style. A Typeface is created
     * from assets once for each such TextView.
     */
    private void changeTabFont() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                        "IRANSansMobile.ttf");
                    ((TextView) tabViewChild).setTypeface(face, Typeface.NORMAL);
                }
            }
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
        // Lets the next newInstance build a fresh fragment instead of returning one that has been
        // destroyed.
        if (fragment == this) fragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }
}
