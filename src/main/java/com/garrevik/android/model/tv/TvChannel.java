/*
 * Pairs a TV channel's numeric id with its name in public fields.
 */
package com.garrevik.android.model.tv;

public class TvChannel {

	public int id;
    public String name;

    public TvChannel(int id, String name) {
        this.id = id;
        this.name = name;
    }
	
}
