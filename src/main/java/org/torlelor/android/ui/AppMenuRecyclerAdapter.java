/*
 * Shows a fixed menu of six entries, built in the constructor from string and drawable resources,
 * in a RecyclerView. Each bind sets the entry's icon, title and click handler, then decides the
 * small notify icon. On the update entry it shows only when the update listener reports an update.
 * On the register entry it always shows, with an image chosen from the registration state in
 * Registry. Clicks and update checks go to the two listener interfaces declared here.
 */
package org.torlelor.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.MenuItem;
import org.torlelor.android.util.Registry;

public class AppMenuRecyclerAdapter extends RecyclerView.Adapter<AppMenuRecyclerAdapter.ItemViewHolder> {
    public Context context;
    /**
     * The order of the entries added below is the order of rows on screen.
     */
    List<AppMenu> list = new ArrayList<>();

    /**
     * Must be set before a row is clicked, since the click handler calls it without a null check.
     */
    public OnItemClick listener;
    /**
     * Optional; asked on every bind, so a change shows once the rows are bound again.
     */
    public OnUpdateAvailable updateListener;

    public AppMenuRecyclerAdapter(Context context) {
        this.context = context;
        list.add(new AppMenu(MenuItem.UPDATE, context.getString(R.string.menu_update), ContextCompat.getDrawable(context, R.drawable.ic_update)));
        list.add(new AppMenu(MenuItem.REGISTER, context.getString(R.string.menu_register), ContextCompat.getDrawable(context, R.drawable.ic_registry)));
        list.add(new AppMenu(MenuItem.CONNECTION_DETAIL, context.getString(R.string.menu_connection_detail), ContextCompat.getDrawable(context, R.drawable.ic_connection_menu)));
        list.add(new AppMenu(MenuItem.CHANGEPASS, context.getString(R.string.change_password), ContextCompat.getDrawable(context, R.drawable.ic_password)));
        list.add(new AppMenu(MenuItem.FORCE_STOP, context.getString(R.string.menu_force_stop), ContextCompat.getDrawable(context, R.drawable.ic_force_stop)));
        list.add(new AppMenu(MenuItem.EXIT, context.getString(R.string.menu_exit), ContextCompat.getDrawable(context, R.drawable.exit)));
    }

    public void setListener(OnItemClick listener) {
        this.listener = listener;
    }

    public void setUpdateListener(OnUpdateAvailable updateListener) {
        this.updateListener = updateListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        AppMenu menu = list.get(position);

        holder.icon.setImageDrawable(menu.getIcon());
        holder.txt.setText(menu.getName());
        // The lambda reads the listener field at click time, so a listener set after binding is
        // still used.
        holder.container.setOnClickListener(view -> listener.onItemClick(view, menu));

        // With no listener, or no update available, the notify icon is hidden.
        if (updateListener != null && updateListener.onUpdateAvailable()) {
            // Both branches set visibility because holders are reused, so a row does not keep the
            // state of the entry it showed before.
            if (list.get(position).getId() == MenuItem.UPDATE) holder.iconNotify.setVisibility(View.VISIBLE);
            else holder.iconNotify.setVisibility(View.GONE);
        } else holder.iconNotify.setVisibility(View.GONE);

        // The register entry overrides the visibility set above, so its notify icon is always
        // visible.
        if (list.get(position).getId() == MenuItem.REGISTER) {
            holder.txt.setText(context.getString(R.string.menu_register));
            if (Registry.getIsUserRegistry()) {
                holder.iconNotify.setVisibility(View.VISIBLE);
                holder.iconNotify.setImageResource(R.drawable.ic_registry_active);
            } else {
                holder.iconNotify.setVisibility(View.VISIBLE);
                holder.iconNotify.setImageResource(R.drawable.ic_register_not_active);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClick {
        void onItemClick(View view, AppMenu item);
    }

    public interface OnUpdateAvailable {
        boolean onUpdateAvailable();
    }

    /**
     * Looks up the row views once when the holder is created, so binding only sets their content.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private TextView txt;
        private ImageView icon, iconNotify;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.main_container);
            txt = itemView.findViewById(R.id.txt_menu_title);
            icon = itemView.findViewById(R.id.icon_menu);
            iconNotify = itemView.findViewById(R.id.img_notify);
        }
    }
}
