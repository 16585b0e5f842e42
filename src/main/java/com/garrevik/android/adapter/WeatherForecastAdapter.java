/*
 * Fills one weather_forecast row per Forecast. getView either reuses a recycled row or inflates a
 * new one, keeping the row's seven views in a ViewHolderItem stored as its tag, then writes time,
 * symbol, temperature with feels-like, wind icon, wind speed, precipitation and humidity.
 * checkTemperature and toIntString cut numeric strings down to whole numbers, and
 * getDrawableFromSymbol turns symbol names into drawables. All three catch their own exceptions,
 * so an unparseable number shows as blank text and an unknown symbol as an empty image.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrevik.android.R;
import com.garrevik.android.model.weather.Forecast;
import com.garrevik.android.util.TimeStampService;

import java.util.List;

public class WeatherForecastAdapter extends ArrayAdapter<Forecast> {
    /**
     * The resource ids are passed on to ArrayAdapter, but getView never reads them; it always
     * inflates weather_forecast itself.
     */
    public WeatherForecastAdapter(Context context, int resource, int textViewResourceId, List<Forecast> objects) {
        super(context, resource, textViewResourceId, objects);
    }
    public WeatherForecastAdapter(Context context, List<Forecast> objects){
        super(context,0,objects);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Forecast item = getItem(position);

        getItemViewType(position);

        ViewHolderItem holder;
        // A recycled row must come from this adapter so that its tag is the ViewHolderItem set
        // below. A new row is inflated without attaching it to parent, because the list adds it
        // itself.
        if (convertView == null) {
            //Inflate the custom view
            v = LayoutInflater.from(getContext()).inflate(R.layout.weather_forecast, parent, false);
            holder = new ViewHolderItem();
            holder.time = v.findViewById(R.id.forecastTime);
            holder.forecastSymbol = v.findViewById(R.id.forecastSymbol);
            holder.temperature = v.findViewById(R.id.forecastTemperature);
            holder.windDirection = v.findViewById(R.id.forecastWindSymbol);
            holder.windSpeed = v.findViewById(R.id.forecastWS);
            holder.precipitation = v.findViewById(R.id.forecastPrecipitation);
            holder.humidity = v.findViewById(R.id.forecastHumidity);

            v.setTag(holder);
        }else{
            holder = (ViewHolderItem) convertView.getTag();
        }

        //Forecast Time: TIME
        holder.time.setText( new TimeStampService().getTimeFromTimeAndDate(item.getDatetime()));
        //Forecast Symbol: SYMBOL
        holder.forecastSymbol.setImageDrawable(getDrawableFromSymbol(item.getSymbol()));
        //Forecast Temperature: TEMP (feels like)
        String temperature = checkTemperature(item.getTemperature());
        // Example: temperature "12.7" and feels-like "-3.4" give "+12" on the first line and
        // "(-3)" on the second.
        String feelsLike = checkTemperature(item.getFeelsLike());
        holder.temperature.setText(temperature+"\n(" + feelsLike + ")");
        //Forecast Wind symbol
        holder.windDirection.setImageDrawable(getDrawableFromSymbol(item.getWindDirection().toLowerCase()));
        //Forecast Wind Speed: WS max
        holder.windSpeed.setText(toIntString(item.getWindSpeed()) + " m/s");
        //Forecast Precitipation mm , precipition %
        if(item.getPrecipitation() != null && !item.getPrecipitation().equals("") && item.getPrecipitationProbability() != null  && !item.getPrecipitationProbability().equals("")){
            // Shown only when both amount and probability are non-null and non-empty. For example,
            // "0.4" and "60.0" give "0.4 mm" above "(60 %)": the amount is printed unchanged and
            // the probability is cut to an integer. Otherwise a single dash is shown.
            holder.precipitation.setText(item.getPrecipitation() + " mm\n(" + toIntString(item.getPrecipitationProbability()) + " %)");
        }else{
            holder.precipitation.setText("-");
        }
        //Forecast humidity
        holder.humidity.setText(toIntString(item.getHumidity()) + " %");

        return v;
    }
    private Drawable getDrawableFromSymbol(String symbol){
        Drawable dr = null;
        // The "@drawable/" prefix lets getIdentifier resolve the name without a separate type
        // argument. An unknown name yields id 0, and any exception from loading it is swallowed.
        // dr then stays null, which clears the ImageView.
        String snName = "@drawable/"+symbol;
        try{
            int iconid = getContext().getResources().getIdentifier(snName, null, getContext().getPackageName());
            dr = ContextCompat.getDrawable(getContext(), iconid);
        }catch (Exception e){}
        return dr;
    }
    private String checkTemperature(String temp){
        int feels = 0;
        String ret = "";
        try {
            // The cast truncates toward zero and only values above zero get a plus sign: "12.7"
            // gives "+12", "-0.6" gives "0" and "-3.4" gives "-3". Null or non-numeric input
            // returns "".
            feels = (int)Float.parseFloat(temp);
            if(feels > 0){ret = "+" + feels;}
            else{ret = "" + feels;}
        }catch (Exception e){}
        return ret;
    }
    private String toIntString(String old){
        String newString = "";
        try {
            // Same truncation but with no sign: "7.9" gives "7", and null or unparseable input
            // leaves the empty string.
            newString = ""+(int)Float.parseFloat(old);
        }catch (Exception e){}
        return newString;
    }
    private static class ViewHolderItem {
        TextView time;
        ImageView forecastSymbol;
        TextView temperature;
        ImageView windDirection;
        TextView windSpeed;
        TextView precipitation;
        TextView humidity;
    }
}
