/*
 * Binds each WeatherDaySummary to a weather_day_summary row showing day, date, weather symbol and
 * top and low values. A recycled row is reused through the ViewHolderItem in its tag, and a new
 * one is inflated only when none is given. The summary objects already hold display-ready values,
 * including a Drawable for the symbol, so nothing is parsed or converted here.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevik.android.R;
import com.garrevik.android.model.weather.WeatherDaySummary;

import java.util.List;

public class WeatherSummaryAdapter extends ArrayAdapter<WeatherDaySummary> {
    /**
     * The extra resource ids only reach ArrayAdapter; getView always inflates weather_day_summary.
     */
    public WeatherSummaryAdapter(Context context, int resource, int textViewResourceId, List<WeatherDaySummary> objects) {
        super(context, resource, textViewResourceId, objects);
    }
    public WeatherSummaryAdapter(Context context, List<WeatherDaySummary> objects){
        super(context,0,objects);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        WeatherDaySummary item = getItem(position);

        getItemViewType(position);

        ViewHolderItem holder;
        // Only a freshly inflated row gets a holder, so a recycled row must carry the tag set
        // here.
        if (convertView == null) {
            //Inflate the custom view
            v = LayoutInflater.from(getContext()).inflate(R.layout.weather_day_summary, parent, false);
            holder = new ViewHolderItem();
            holder.day = v.findViewById(R.id.weatherDaySummaryDay);
            holder.date = v.findViewById(R.id.weatherDaySummaryDate);
            holder.weatherSymbol = v.findViewById(R.id.weatherDaySummarySymbol);
            holder.top = v.findViewById(R.id.weatherDaySummaryTop);
            holder.low = v.findViewById(R.id.weatherDaySummaryLow);
            v.setTag(holder);
        }else{
            holder = (ViewHolderItem) convertView.getTag();
        }

        holder.day.setText(item.getDay());
        holder.date.setText(item.getDate());
        // getSymbol supplies a Drawable that is set as is; a null clears the image on a reused
        // row.
        holder.weatherSymbol.setImageDrawable(item.getSymbol());
        holder.top.setText(item.getTop());
        holder.low.setText(item.getLow());

        return v;
    }
    private static class ViewHolderItem {
        TextView date;
        TextView day;
        ImageView weatherSymbol;
        TextView top;
        TextView low;
    }
}
