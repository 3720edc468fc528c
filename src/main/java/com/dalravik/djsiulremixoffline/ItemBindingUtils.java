/*
 * Fills one dashboard cell's binding from its title; GridAdapter calls it for each bound position.
 */
package com.dalravik.djsiulremixoffline;

import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

public interface ItemBindingUtils {

    void bind(ItemBinding binding, String title);
}
