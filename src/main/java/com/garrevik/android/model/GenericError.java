/*
 * Holds an error reply's message; getMessage turns a missing message into an empty string, so
 * callers need no null check.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GenericError {

    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return (message == null) ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
