/*
 * Supplies spinner rows that pair a country name with its flag drawable, found by name from the
 * code CountryUtil gives for that country.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.torlelor.android.C1.R;
import org.torlelor.android.util.CountryUtil;

public class CountryAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> flags;
    ArrayList<String> countryNames;
    LayoutInflater inflter;

    public CountryAdapter(Context applicationContext, ArrayList<String> flags, ArrayList<String> countryName) {
        this.context = applicationContext;
        this.flags = flags;
        this.countryNames = countryName;
        this.inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // The row count comes from flags, but getView reads countryNames, so countryNames must
        // hold at least as many entries.
        return flags.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        view = inflter.inflate(R.layout.country_spinner_item, null);
        ImageView icon = view.findViewById(R.id.imageView);
        TextView names = view.findViewById(R.id.textView);
        Resources r = context.getResources();
        CountryUtil.init(context);
        // Looks up a drawable named "flag_" plus the code, so a code of "de" looks for flag_de;
        // getIdentifier returns 0 when no such drawable exists.
        int resId = r.getIdentifier("flag_" + CountryUtil.getCountryCode(countryNames.get(i)), "drawable", context.getPackageName());
        icon.setImageResource(resId);
        names.setText(countryNames.get(i));
        return view;
    }
}
