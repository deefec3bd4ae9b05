/*
 * Shows RequestEntity rows in a RecyclerView and narrows them by address through a Filter. The
 * adapter keeps the full list and the list on display, which start as the same object. Binding and
 * the item count both read the displayed list. getFilter returns a Filter whose performFiltering
 * builds the matching list and whose publishResults swaps it in and redraws every row. The item
 * count is read while holding a permit from a semaphore shared by all instances.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.RequestEntity;

public class RequestRecyclerViewAdapter extends RecyclerView.Adapter<RequestViewHolder>
        implements Filterable {

    /**
     * Static, so its four permits are shared by every adapter instance; a fifth concurrent
     * getItemCount blocks until one is released.
     */
    static Semaphore mutex = new Semaphore(4);
    private List<RequestEntity> requestLists;
    /**
     * The list currently on display; publishResults replaces it wholesale, and this class never
     * changes it in place.
     */
    private List<RequestEntity> requestListFiltered;
    private Context context;

    public RequestRecyclerViewAdapter(List<RequestEntity> data, Context context) {
        this.requestLists = data;
        // Same object as requestLists, so every row shows until a filter result is published.
        this.requestListFiltered = data;
        this.context = context;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.request_item_vh, parent, false);

        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RequestViewHolder itemViewHolder, final int position) {
        // position indexes the filtered list, not the full one, so it must match the count from
        // getItemCount.
        final RequestEntity entity = requestListFiltered.get(position);
        itemViewHolder.configWith(context, entity);
    }

    @Override
    public int getItemCount() {
        try {
            mutex.acquire();
            try {
                return requestListFiltered != null ? requestListFiltered.size() : 0;
            } finally {
                mutex.release();
            }
        } catch (InterruptedException e) {
            // An interrupted wait for a permit reports zero items instead of throwing.
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Filter calls this on a worker thread. The result is applied only in
                // publishResults on the main thread.
                String charString = charSequence.toString();
                List<RequestEntity> filteredList = new ArrayList<>();

                // An empty query publishes the full list object itself, not a copy, restoring
                // every row.
                if (charString.isEmpty()) {
                    filteredList = requestLists;
                } else {
                    for (RequestEntity requestEntity : requestLists) {
                        // Matching ignores case and all whitespace on both sides; for example, the
                        // query "Main St" becomes "mainst" and matches the address "12 MAIN ST.",
                        // which becomes "12mainst.".
                        String address = requestEntity.getAddress()
                                .toLowerCase()
                                .replaceAll("\\s", "");

                        // Normalizes the query inside the loop; after the first entry, later
                        // passes leave it unchanged.
                        charString = charString.toLowerCase().replaceAll("\\s", "");

                        if (address.contains(charString)) {
                            filteredList.add(requestEntity);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores a List<RequestEntity>; a
                // full refresh is used because any rows may have come or gone.
                requestListFiltered = (List<RequestEntity>) filterResults.values;
                notifyDataSetChanged();
            }
        };

    }
}
