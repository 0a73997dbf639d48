/*
 * Backs a spinner of product variants, labelling each entry with its product type. The closed
 * spinner and its drop-down both call createItemView, which inflates a new row from the given
 * layout on every call and writes into that row's android.R.id.text1 TextView, so the layout must
 * contain that id.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galridex.reader.entities.ProductVariant;

import java.util.List;

public class ProductVariantAdapter extends ArrayAdapter<String> {
    private final List<ProductVariant> items;

    private final int mResource;
    private final LayoutInflater mInflater;

    public ProductVariantAdapter(@NonNull Context context,
                                 @LayoutRes int resource, @NonNull List items) {
        // ArrayAdapter is given the same list and supplies getCount; its own row building is
        // bypassed because both view methods are overridden.
        super(context, resource, 0, items);

        mInflater = LayoutInflater.from(context);
        mResource = resource;
        this.items = items;

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        final View view = mInflater.inflate(mResource, parent, false);
        TextView textView = view.findViewById(android.R.id.text1);
        // The label comes from the variant at this position in items, the same list that
        // ArrayAdapter counts.
        textView.setText(items.get(position).getProductType());
        return view;
    }

}
