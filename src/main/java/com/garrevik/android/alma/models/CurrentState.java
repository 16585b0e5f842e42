/*
 * Groups the consent state held under currentstate. It has four Consents groups and special
 * features kept as a map from string id to flag, as in the sample entry "1": false. The class only
 * stores values and adds no defaults, so any group missing from the input stays null.
 */
package com.garrevik.android.alma.models;

import java.util.Map;

public class CurrentState {

    private Consents customPurposes;

    private Consents nonTCFVendors;

    private Consents purposes;

    /**
     * Keys are id strings such as "1", not numbers. The values are boxed, so a key can map to
     * null.
     */
    private Map<String, Boolean> specialFeatures;

    private Consents whiteListVendors;

    public Consents getCustomPurposes() {
        return customPurposes;
    }

    public void setCustomPurposes(Consents customPurposes) {
        this.customPurposes = customPurposes;
    }

    public Consents getNonTCFVendors() {
        return nonTCFVendors;
    }

    public void setNonTCFVendors(Consents nonTCFVendors) {
        this.nonTCFVendors = nonTCFVendors;
    }

    public Consents getPurposes() {
        return purposes;
    }

    public void setPurposes(Consents purposes) {
        this.purposes = purposes;
    }

    public Map<String, Boolean> getSpecialFeatures() {
        return specialFeatures;
    }

    public void setSpecialFeatures(Map<String, Boolean> specialFeatures) {
        this.specialFeatures = specialFeatures;
    }

    public Consents getWhiteListVendors() {
        return whiteListVendors;
    }

    public void setWhiteListVendors(Consents whiteListVendors) {
        this.whiteListVendors = whiteListVendors;
    }

}
