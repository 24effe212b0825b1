/*
 * Binds dashboard menu entries to rows of item_menu_dashboard. Each row is painted from the
 * entry's click and hasNtf flags and from its title and icon URLs, so a caller that changes those
 * flags must notify the adapter before the row changes. Whether titles show is fixed when the
 * adapter is built and then applies to every row.
 */
package com.caldaza.gui.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caldaza.R;
import com.caldaza.model.ItemMenuDashboard;

import java.util.List;

/**
 * The dashboard's menu column: each item's icon (the active one when clicked), its title on
 * tablets and in landscape, and a dot while it has unread notifications.
 */
public class DashboardMenuAdapter extends RecyclerView.Adapter<DashboardMenuAdapter.ViewHolder> {

    private List<ItemMenuDashboard> items;
    private Context context;
    private boolean showTitle;

    public DashboardMenuAdapter(List<ItemMenuDashboard> items, Context context, boolean isLandscape, boolean isTablet) {
        this.items = items;
        this.context = context;
        // Either flag is enough: a landscape phone or any tablet shows titles, and only a portrait
        // phone hides them.
        this.showTitle = isLandscape || isTablet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_menu_dashboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemMenuDashboard item = items.get(position);
        // The selected entry gets one fixed background and every other entry another, so the
        // previously selected row keeps its colour until it is rebound.
        holder.itemView.setBackgroundColor(item.isClick() ? Color.rgb(0x15, 0x65, 0xC0) : Color.rgb(0x26, 0x32, 0x38));
        holder.txtTitle.setText(item.getTitle_menu());
        holder.txtTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        holder.imgNtf.setVisibility(item.isHasNtf() ? View.VISIBLE : View.GONE);
        try {
            // Glide loads the active icon URL for the selected entry and the plain one otherwise;
            // a failure to start the load is only logged, so the title and dot still show.
            Glide.with(context).load(item.isClick() ? item.getUrlIconActive() : item.getUrlIcon()).into(holder.imgIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        View imgNtf;

        public ViewHolder(View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.img_menu_icon);
            txtTitle = itemView.findViewById(R.id.txt_menu_title);
            imgNtf = itemView.findViewById(R.id.img_menu_ntf);
        }
    }
}
