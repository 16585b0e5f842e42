/*
 * Shows one day's weather forecasts as a list under a fixed header, in a tab whose two-line title
 * is built from the given date. Everything is built once in the constructor; refresh does nothing
 * and isUpdating always reports false.
 */
package com.garrevik.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.garrevik.android.R;
import com.garrevik.android.adapter.WeatherForecastAdapter;
import com.garrevik.android.model.weather.Forecast;
import com.garrevik.android.util.TimeStampService;

import java.util.List;

public class WeatherForecastView extends ListView implements TabbedViewInterface {

    private List<Forecast> forecasts;
    private WeatherForecastAdapter adapter;
    private Context mContext;

    @SuppressWarnings("unused")
    private String location;

    private String mTitle;

    public WeatherForecastView(Context context, String date, String location, List<Forecast> forecasts) {
        super(context);
        this.forecasts = forecasts;
        mContext = context;
        this.location = location;
        setTitleFromDate(date);
        init();
    }

    private void setTitleFromDate(String date) {
        // Two TimeStampService results for the same date string are joined with a newline, giving
        // the two-line tab title.
        mTitle = new TimeStampService().getDayFromDate(date) + "\n" +
                new TimeStampService().convertDateInDifferentFormat(date);
    }

    @SuppressLint("InflateParams")
	public void init() {
        adapter = new WeatherForecastAdapter(mContext, forecasts);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.forecast_header, null);
        addHeaderView(header);
        setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void refresh() {
        // No refresh support in this view.
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
