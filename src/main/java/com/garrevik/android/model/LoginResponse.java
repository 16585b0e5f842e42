package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login answer; the token is sent back as-is in the Authorization header.
 */
public class LoginResponse {

    @SerializedName("jwt")
    @Expose
    private String jwt;

    public String getJwt() { return jwt; }
    public void setJwt(String jwt) { this.jwt = jwt; }
}
