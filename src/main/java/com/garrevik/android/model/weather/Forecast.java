/*
 * Gson fills one forecast step from an element of a day's forecasts list. Every getter returns its
 * string untouched, so parsing, formatting and choosing images all happen in the code that reads
 * these values. No field is checked or defaulted here, so any key missing from the JSON reads as
 * null.
 */
package com.garrevik.android.model.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One forecast step. Every value is a string: datetime ends in "HH:mm:ss" (for example
 * "2017-10-15 11:14:00"), symbol and windDirection name drawables, and the numbers are parsed by
 * the adapter.
 */
public class Forecast {

    /**
     * Only the trailing "HH:mm:ss" part has a fixed shape, so the time of day is the last eight
     * characters. substring(length() - 8, length() - 3) yields hours and minutes such as "11:14".
     */
    @SerializedName("datetime")
    @Expose
    private String datetime;
    @SerializedName("symbol")
    @Expose
    private String symbol;
    /**
     * The temperature arrives as numeric text. Double.parseDouble throws on null or on text that
     * is not a number, so a missing or odd value fails in the reader, not here.
     */
    @SerializedName("temperature")
    @Expose
    private String temperature;
    @SerializedName("feelsLike")
    @Expose
    private String feelsLike;
    @SerializedName("windDirection")
    @Expose
    private String windDirection;
    @SerializedName("windSpeed")
    @Expose
    private String windSpeed;
    @SerializedName("precipitation")
    @Expose
    private String precipitation;
    /**
     * The probability is also a string, and nothing here limits it to any range.
     */
    @SerializedName("precipitationProbability")
    @Expose
    private String precipitationProbability;
    @SerializedName("humidity")
    @Expose
    private String humidity;

    public String getDatetime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }

    public String getTemperature() { return temperature; }
    public void setTemperature(String temperature) { this.temperature = temperature; }

    public String getFeelsLike() { return feelsLike; }
    public void setFeelsLike(String feelsLike) { this.feelsLike = feelsLike; }

    public String getWindDirection() { return windDirection; }
    public void setWindDirection(String windDirection) { this.windDirection = windDirection; }

    public String getWindSpeed() { return windSpeed; }
    public void setWindSpeed(String windSpeed) { this.windSpeed = windSpeed; }

    public String getPrecipitation() { return precipitation; }
    public void setPrecipitation(String precipitation) { this.precipitation = precipitation; }

    public String getPrecipitationProbability() { return precipitationProbability; }
    public void setPrecipitationProbability(String precipitationProbability) { this.precipitationProbability = precipitationProbability; }

    public String getHumidity() { return humidity; }
    public void setHumidity(String humidity) { this.humidity = humidity; }
}
