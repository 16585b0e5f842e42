package com.garrevik.android.alma.models;

/**
 * A vendor outside the TCF list and the user's choice for it.
 */
public class NonTCFVendor {

    private int id;

    private boolean consent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isConsent() {
        return consent;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

}
