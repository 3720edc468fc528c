/*
 * Builds one cell per entry of the activity_000_titles array, binds each cell through the
 * dashboard's ItemBindingUtils, and sends each click to the DashboardListener together with the
 * cell's holder.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

/**
 * One cell per dashboard title; each cell's image keeps the given width:height ratio.
 */
public class GridAdapter extends RecyclerView.Adapter<ItemHolder> {

    private final String[] titles;
    private final ItemBindingUtils bindingUtils;
    private final DashboardListener listener;
    private final String imageRatio;

    public <T extends Context & DashboardView> GridAdapter(T dashboard, DashboardListener listener, String imageRatio) {
        this.titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        this.bindingUtils = dashboard.getItemBindingUtils();
        this.listener = listener;
        this.imageRatio = imageRatio;
        // The ids are the positions (see getItemId), which stay stable because the titles array is
        // fixed at construction.
        setHasStableIds(true);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemHolder holder = new ItemHolder(ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        ((ConstraintLayout.LayoutParams) holder.binding.itemImage.getLayoutParams()).dimensionRatio = imageRatio;
        // The listener is set when the holder is created, not when it is bound, so a recycled
        // holder keeps a single listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        bindingUtils.bind(holder.binding, titles[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
