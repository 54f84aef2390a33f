/*
 * Shows address suggestions from either source as plain text rows in a RecyclerView. Both
 * constructors fill three parallel arrays that are indexed by adapter position. onBindViewHolder
 * reads the arrays, and a click passes the same index back to the listener. Rows are built in
 * code, with no layout resource.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.responses.GetNearestAddressByNameResponseArray;

import java.util.HashMap;
import java.util.List;

/**
 * List of address suggestions, one text row each. A click hands the row's index, street and
 * coordinates (as text) to the listener; Google Places rows carry no coordinates (null).
 */
public class AddressSuggestionArrayAdapter extends RecyclerView.Adapter<AddressSuggestionArrayAdapter.ViewHolder> {

    public interface OnAddressSelectedListener {
        void onAddressSelected(int index, String street, String latitude, String longitude);
    }

    private final Context context;
    private final String[] streets;
    private final String[] latitudes;
    private final String[] longitudes;
    private final OnAddressSelectedListener listener;

    /**
     * Rows from PlaceJSONParser; the street is the "description". A null list shows nothing.
     */
    public AddressSuggestionArrayAdapter(Context context, List<HashMap<String, String>> places, OnAddressSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // A null list gives zero-length arrays, so getItemCount returns 0 and nothing is bound.
        int count = places != null ? places.size() : 0;
        streets = new String[count];
        latitudes = new String[count];
        // For Places rows, the coordinate arrays keep their default null entries, and these nulls
        // are what the listener receives.
        longitudes = new String[count];
        for (int i = 0; i < count; i++) {
            streets[i] = places.get(i).get("description");
        }
    }

    public AddressSuggestionArrayAdapter(Context context, GetNearestAddressByNameResponseArray addresses, OnAddressSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // These are the response's own arrays, assigned by reference. getItemCount follows the
        // street count, so the latitude and longitude arrays must be at least as long, or a click
        // throws.
        streets = addresses.getStreet();
        latitudes = addresses.getLat();
        longitudes = addresses.getLon();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 16dp into pixels for the current screen; at a density of 2.0 this gives 32 px
        // of padding on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(streets[position]);
        // The lambda captures the position at bind time, so the listener gets the index the row
        // was last bound at.
        holder.textView.setOnClickListener(view ->
                listener.onAddressSelected(position, streets[position], latitudes[position], longitudes[position]));
    }

    @Override
    public int getItemCount() {
        return streets.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
