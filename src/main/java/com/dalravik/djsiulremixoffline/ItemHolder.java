/*
 * Pairs an item's view with its binding, so an adapter or test reaches the item's title and image
 * views through one field.
 */
package com.dalravik.djsiulremixoffline;

import android.support.v7.widget.RecyclerView;

import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

public class ItemHolder extends RecyclerView.ViewHolder {

    public final ItemBinding binding;

    public ItemHolder(ItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
