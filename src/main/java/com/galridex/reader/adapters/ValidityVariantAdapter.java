/*
 * Copies the given variants into ArrayAdapter's own list and draws each row, closed or dropped
 * down, from the caller's layout.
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

import com.galridex.reader.entities.ValidityVariant;

import java.util.List;

/**
 * Spinner adapter that shows each validity variant's label in android.R.id.text1 of the given
 * layout; updateData swaps in the validities of another product variant.
 */
public class ValidityVariantAdapter extends ArrayAdapter<ValidityVariant> {

    private final int mResource;
    private final LayoutInflater mInflater;

    public ValidityVariantAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List items) {
        // Passing 0 as the text view id does no harm here, because getView is overridden and fills
        // text1 itself.
        super(context, resource, 0);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        updateData(items);
    }

    /** Replaces the items (the adapter's own list) and redraws. */
    public void updateData(List items) {
        // With auto-notify off, clear and each add do not redraw on their own. The closing
        // notifyDataSetChanged redraws once and turns auto-notify back on. Any item that is not a
        // ValidityVariant makes the cast throw ClassCastException.
        setNotifyOnChange(false);
        clear();
        for (Object item : items) {
            add((ValidityVariant) item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled view is reused as it is, and the layout must contain android.R.id.text1 or
        // setText fails.
        View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getLabel());
        return view;
    }
}
