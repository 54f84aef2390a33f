/*
 * Builds the country-code spinner's rows once, at construction, from libphonenumber's supported
 * regions. Each row is a region code with its dial prefix, so getItemPosition can find the
 * caller's country and preselect it. getView and getDropDownView both relabel the row that
 * ArrayAdapter inflates, so the closed spinner and its dropdown show the same "code +prefix" text.
 */
package com.solteno.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Spinner adapter of dial prefixes: one String[]{regionCode, "+prefix"} per region
 * libphonenumber knows, sorted by region code, shown as "RS +381".
 */
public class PhoneNumberArrayAdapter extends ArrayAdapter<String[]> {

    public PhoneNumberArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, regions());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static List<String[]> regions() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<String[]> items = new ArrayList<>();
        // The TreeSet sorts the region codes alphabetically, which fixes the order of positions;
        // for example "RS" becomes {"RS", "+381"}.
        for (String region : new TreeSet<>(phoneNumberUtil.getSupportedRegions())) {
            items.add(new String[]{region, "+" + phoneNumberUtil.getCountryCodeForRegion(region)});
        }
        return items;
    }

    /**
     * Position of the region's entry, or 0 when the code is unknown.
     */
    public int getItemPosition(String isoCountryCode) {
        // The scan is linear and ignores case, so "rs" finds "RS"; a null or unknown code matches
        // no row and falls through to position 0, the first region.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i)[0].equalsIgnoreCase(isoCountryCode)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    private View label(View view, int position) {
        String[] item = getItem(position);
        ((TextView) view).setText(item[0] + " " + item[1]);
        return view;
    }
}
