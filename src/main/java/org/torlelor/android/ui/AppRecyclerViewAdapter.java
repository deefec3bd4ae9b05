/*
 * Lists AppEntity rows with a search filter. appLists holds every app and appListFiltered the ones
 * on screen; both start as the same list, and filtering replaces only the second. Rows show the
 * app name, its icon and a button styled by whether the app is anonymized. The row and the button
 * each forward clicks to their own optional listener.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.AppEntity;

public class AppRecyclerViewAdapter extends RecyclerView.Adapter<AppViewHolder> implements Filterable {

    private List<AppEntity> appLists;
    private List<AppEntity> appListFiltered;
    private Context context;
    private OnItemClick listenerComponent;
    private OnItemClick listenerButton;
    public AppRecyclerViewAdapter(List<AppEntity> appLists, Context context) {
        this.appLists = appLists;
        this.context = context;
        this.appListFiltered = appLists;
    }

    public void setListenerComponent(OnItemClick listener) {
        this.listenerComponent = listener;
    }

    public void setListenerButton(OnItemClick listener) {
        this.listenerButton = listener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_item_vh, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder itemViewHolder, int position) {
        // Reads from the filtered list, so positions refer to what is on screen, not to appLists.
        AppEntity entity = appListFiltered.get(position);
        itemViewHolder.configWith(context, entity);
        // Each listener is attached only if set, and it receives the position as it was at bind
        // time.
        if(listenerComponent != null) {
            itemViewHolder.getClickableComponent().setOnClickListener(view -> listenerComponent.onItemSelectClick(view, position, entity));
        }
        if(listenerButton != null) {
            itemViewHolder.getButtonForClick().setOnClickListener(view -> listenerButton.onItemSelectClick(view, position, entity));
        }
        // Set on every bind so a reused holder drops the previous app's button style.
        itemViewHolder.changeButton(context, entity.isAnonymized());
    }

    @Override
    public int getItemCount() {
        return appListFiltered != null ? appListFiltered.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String key = constraint.toString();
                List<AppEntity> lstFiltered = new ArrayList<>();
                if (key.isEmpty()) {
                    // Filter runs performFiltering on a worker thread, so the list on screen is
                    // only replaced in publishResults on the UI thread.
                    lstFiltered = appLists;
                } else {
                    for (AppEntity entity : appLists) {
                        // Matching ignores case and all whitespace on both sides: key "Web Bro"
                        // becomes "webbro", which is found in "My Web Browser" reduced to
                        // "mywebbrowser".
                        if (entity.getName().toLowerCase().replaceAll("\\s", "").contains(key.toLowerCase().replaceAll("\\s", ""))) {
                            lstFiltered.add(entity);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = lstFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is always the list built in performFiltering, so the cast holds.
                appListFiltered = (List<AppEntity>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface OnItemClick {
        void onItemSelectClick(View view, int position, AppEntity entity);
    }
}
