/*
 * Gson reads the whole tickers answer into this wrapper. getData returns the list found under
 * data, or null when that key is missing.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Tickers answer: the list sits under data.
 */
public class TickerResponse {

    @SerializedName("data")
    @Expose
    private List<Ticker> data;

    public List<Ticker> getData() { return data; }
    public void setData(List<Ticker> data) { this.data = data; }
}
