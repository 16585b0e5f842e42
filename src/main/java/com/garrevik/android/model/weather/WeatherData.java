/*
 * Gson builds one day of forecasts from a JSON object. The date and location are copied as text,
 * and forecasts holds the day's steps in the order the API sends them, or null when that key is
 * missing.
 */
package com.garrevik.android.model.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The forecast of one day ("yyyy-MM-dd") at one place, as a forecast tab shows it.
 */
public class WeatherData {

    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("location")
    @Expose
    private String location;
    @SerializedName("forecasts")
    @Expose
    private List<Forecast> forecasts;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public List<Forecast> getForecasts() { return forecasts; }
    public void setForecasts(List<Forecast> forecasts) { this.forecasts = forecasts; }
}
