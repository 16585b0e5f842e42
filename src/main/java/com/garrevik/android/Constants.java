package com.garrevik.android;

import java.util.Set;

/**
 * App-wide settings and the defaults of the stored preferences.
 */
public class Constants {

    public enum BuildTypes {
        DEV,
        PROD
    }

    /**
     * Anything but PROD makes the consent service use its development base and environment.
     */
    public static final BuildTypes BUILD_TYPE = BuildTypes.DEV;

    /**
     * Sent as X-Api-Key with every call to the news API, which refuses other keys.
     */
    public static final String API_KEY = "5c1e7b2a-94d3-4f6e-a8b0-3d2f61c9e457";

    /**
     * GraphQL service that names the place of a location.
     */
    public static final String GEO_API = "http://127.0.0.1:8092/graphql";

    public static final boolean AD_TEST_MODE = true;

    /**
     * TV channels that have a logo drawable tv_<id>, and those of them that also have a dark-theme
     * logo tv_<id>_nega.
     */
    public static final Integer[] CHANNELS_WITH_ICONS = {1, 2, 3, 4, 5, 6};
    public static final Integer[] CHANNELS_WITH_NEGA_ICONS = {1, 2, 3};

    /**
     * Tab opened at start: the first tab after the category list.
     */
    public static final int PREFERENCE_FAVORITE_CATEGORY_DEFAULT = 1;

    /**
     * JSON list of the categories pinned as tabs; none by default.
     */
    public static final String SAVED_CATEGORY_TABS_DEFAULT = "[]";

    // Readers treat null as "not set".
    public static final String PREFERENCE_LOGIN_TOKEN_DEFAULT = null;
    public static final String PREFERENCE_MY_PROFILE_NAME_DEFAULT = null;
    public static final String PREFERENCE_MY_PROFILE_EMAIL_DEFAULT = null;
    public static final String PREFERENCE_READYMADE_PROFILE_NAME_DEFAULT = null;
    public static final Set<String> PREFERENCE_READYMADE_PROFILE_BL_DEFAULT = null;
    public static final Set<String> PREFERENCE_PROFILE_WHITELIST_DEFAULT = null;
    public static final String PREFERENCE_UUID_DEFAULT = null;
    public static final String PREFERENCE_TV_CHANNELS_DEFAULT = null;
}
