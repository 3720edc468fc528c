/*
 * Fills one item binding: puts the given title into its text view, then has Glide load the fixed
 * item_image drawable into its image view.
 */
package com.dalravik.djsiulremixoffline;

import com.bumptech.glide.Glide;
import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void bind(ItemBinding binding, String title) {
        binding.itemTitle.setText(title);
        Glide.with(binding.getRoot().getContext()).load(R.drawable.item_image).into(binding.itemImage);
    }
}
