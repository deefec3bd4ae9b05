/*
 * Maps the three report pages to fragments and tab titles. getItem and getPageTitle share one
 * position order: 0 is the app log, 1 the ACN log, and anything else the requests. getCount limits
 * the positions to three.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.torlelor.android.C1.R;

/**
 * The report screen's pages: the app log, the ACN log and the requests.
 */
public class ReportsViewPagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    public ReportsViewPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return LogsFragment.newInstance();
            case 1:
                return LogsAcnFragment.newInstance();
            // Position 2 lands here, so a new page needs its own case in both switches.
            default:
                return RequestsFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of pages the switches tell apart.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.report_logs);
            case 1:
                return context.getString(R.string.report_acn_logs);
            default:
                return context.getString(R.string.report_requests);
        }
    }
}
