/*
 * Gson builds one ticker from each element of the tickers answer's data list. Every field is
 * handed back exactly as sent, so colour strings, the link and the image are left for the reader
 * to parse, check or open.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * News ticker strip; colours are "#RRGGBB" strings, devices names the clients it is meant for
 * (for example "android-app").
 */
public class Ticker {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("bgColor")
    @Expose
    private String bgColor;
    @SerializedName("fgColor")
    @Expose
    private String fgColor;
    @SerializedName("link")
    @Expose
    private String link;
    /**
     * The image and link are plain strings, and nothing here checks that they are well-formed.
     */
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * This is null when the key is missing, so a contains check on it needs a null guard first.
     */
    @SerializedName("devices")
    @Expose
    private List<String> devices;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getBgColor() { return bgColor; }
    public void setBgColor(String bgColor) { this.bgColor = bgColor; }

    public String getFgColor() { return fgColor; }
    public void setFgColor(String fgColor) { this.fgColor = fgColor; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public List<String> getDevices() { return devices; }
    public void setDevices(List<String> devices) { this.devices = devices; }
}
