/*
 * Holds one forecast day for display: day and date labels, a loaded Drawable symbol, and the high
 * and low values kept as strings.
 */
package com.garrevik.android.model.weather;

import android.graphics.drawable.Drawable;

public class WeatherDaySummary {

    private String day;
	private String date;
	/**
	 * An already-built Drawable, not a resource id, so creating it needs a context beforehand.
	 */
	private Drawable symbol;
	private String top;
	private String low;

	public WeatherDaySummary(String day, String date, Drawable symbol,
                             String top, String low) {
        this.day = day;
		this.date = date;
		this.symbol = symbol;
		this.top = top;
		this.low = low;
	}


	/**
	 * For rows that carry only a date and extremes; day and symbol stay null, so getDay and
	 * getSymbol callers must handle null.
	 */
	public WeatherDaySummary(String date, String top, String low) {
        this.date = date;
        this.top = top;
        this.low = low;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Drawable getSymbol() {
        return symbol;
    }

    public void setSymbol(Drawable symbol) {
        this.symbol = symbol;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }
	
	
}
