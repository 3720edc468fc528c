/*
 * Looks up the item layout's title and image views by id once, at construction, and keeps them as
 * final fields for callers to fill in.
 */
package com.dalravik.djsiulremixoffline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.djsiulremixoffline.R;

/**
 * Binding of res/layout/item.xml, as the binding compiler would generate it; the layout has no
 * variables, so there is nothing to execute.
 */
public class ItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;
    public final ImageView itemImage;

    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        // Zero local fields, so there are no observables for onFieldChange to track.
        super(bindingComponent, root, 0);
        // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
        itemRoot = (ConstraintLayout) root;
        itemTitle = root.findViewById(R.id.item_title);
        itemImage = root.findViewById(R.id.item_image);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // No DataBindingComponent is passed; attachToRoot decides, as in LayoutInflater, whether
        // the new view is added to root.
        return new ItemBinding(null, inflater.inflate(R.layout.item, root, attachToRoot));
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * Every variable id is reported as unknown by returning false.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
