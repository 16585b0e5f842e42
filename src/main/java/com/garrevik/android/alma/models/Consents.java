package com.garrevik.android.alma.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A consent section of the current state, for example "purposes": {"1": true}: the ids as string
 * keys mapped to the choice. The section is the map itself.
 */
public class Consents extends HashMap<String, Boolean> {

    public Map<String, Boolean> getConsent() {
        return this;
    }
}
