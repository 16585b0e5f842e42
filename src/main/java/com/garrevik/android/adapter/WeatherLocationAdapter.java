/*
 * Shows each WeatherLocation as a weather_location_layout row with its name and id. A row is
 * inflated and tagged with a ViewHolderItem only when no recycled view is given; otherwise the
 * cached views are rebound.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrevik.android.R;
import com.garrevik.android.model.weather.WeatherLocation;

import java.util.ArrayList;
import java.util.List;

public class WeatherLocationAdapter extends ArrayAdapter<WeatherLocation> {
    private List<WeatherLocation> items;
    private Context context;
    public WeatherLocationAdapter(Context context, ArrayList<WeatherLocation> weatherLocation) {
        super(context, 0, weatherLocation);
        items = weatherLocation;
        this.context = context;
        init();
    }
    public void init(){}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        WeatherLocation item = getItem(position);

        ViewHolderItem holder;
        if (convertView == null) {
            //Inflate the custom view
            v = LayoutInflater.from(getContext()).inflate(R.layout.weather_location_layout, parent, false);
            holder = new ViewHolderItem();
            holder.locationName = v.findViewById(R.id.locationName);
            holder.locationID = v.findViewById(R.id.locationID);
            v.setTag(holder);
        }else{
            // The cast holds only if recycled views come from this adapter's own layout, whose tag
            // was set above.
            holder = (ViewHolderItem) convertView.getTag();

        }
        // Both fields are rewritten on every call, so a reused row never keeps the previous
        // location's text.
        holder.locationName.setText(item.getName());
        holder.locationID.setText(item.getId());

        return v;
    }
    private static class ViewHolderItem {
        TextView locationName;
        TextView locationID;
    }
}
