/*
 * Reads and writes user settings in the app's default SharedPreferences, reached through the
 * application context, so every instance sees the same stored values. It builds extra API
 * parameters from the ready-made profile's blacklist and reports login state from a stored token.
 * It returns the profile name and email both raw and as SHA-256 hex digests, edits the profile
 * whitelist set, and hands out a per-install UUID that is created on first request. The class
 * holds no fields, so each call reads the preferences afresh.
 */
package com.garrevik.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Used to save preferences that the user have made (login, profile, available categories) and return them to API
 */
public class UserPreferences {

    public UserPreferences() {
    }

    public LinkedHashMap<String, String> getUserParams() {
        return getUserParams(false);
    }

    /**
     * Returns an empty map unless both the flag and the ready-made profile preference are true;
     * only then is the blacklist considered.
     */
    public LinkedHashMap<String, String> getUserParams(boolean replacePreferenceListWithWhitelistIfNecessary) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        boolean useReadymadeProfile = sp.getBoolean("pref_readymade_profile", false);

        if (replacePreferenceListWithWhitelistIfNecessary && useReadymadeProfile) {
            // Black list
            Set<String> blacklist = sp.getStringSet("pref_readymade_profile_blacklist", Constants.PREFERENCE_READYMADE_PROFILE_BL_DEFAULT);
            // A null or empty blacklist adds no parameter, so the request carries no
            // blacklisted_categories key at all.
            if (blacklist != null && blacklist.size() > 0) {
                try {
                    // The names are joined with commas in the set's iteration order, and the whole
                    // string is URL-encoded, so each comma becomes "%2C".
                    params.put("blacklisted_categories", URLEncoder.encode(TextUtils.join(",", blacklist), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return params;
    }

    /**
     * Tells if a login token is stored
     * @return boolean
     */
    public boolean isLoggedIn() {
        String jwt = getJWT();
        // A null token and an empty string both count as logged out.
        return (jwt != null && jwt.length() > 0);
    }

    public String getJWT() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        return sp.getString("pref_login_token", Constants.PREFERENCE_LOGIN_TOKEN_DEFAULT);
    }
    /**
     * Returns the token only when the own-profile preference is on; otherwise it returns null even
     * if a token is stored.
     */
    public String getJWTIfNecessary(){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        if (!sp.getBoolean("pref_my_profile", false)) {
            return null;
        }

        return getJWT();
    }

    /**
     * Gets the own profile name
     * @return profile name
     */
    public String getProfileName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        return sp.getString("pref_my_profile_name", Constants.PREFERENCE_MY_PROFILE_NAME_DEFAULT);
    }
    public String getHashedProfileName(){
        String profileName = getProfileName();
        if  (profileName == null) {
            return "";
        }
        // The 32-byte SHA-256 digest of the name's UTF-8 bytes is written as 64 lowercase hex
        // characters; a null name yields "" instead.
        return new String(Hex.encodeHex(DigestUtils.sha256(profileName)));
    }
    public String getProfileEmail() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());

        return sp.getString("pref_my_profile_email", Constants.PREFERENCE_MY_PROFILE_EMAIL_DEFAULT);
    }
    public String getHashedProfileEmail() {
        String profileEmail = getProfileEmail();
        if  (profileEmail == null) {
            return "";
        }
        return new String(Hex.encodeHex(DigestUtils.sha256(profileEmail)));
    }

    /**
     * The name of the current profile
     * @return A profile name
     */
    public String getCurrentProfileName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());

        // The own profile wins over the ready-made profile when both flags are set; the method
        // returns null when neither is.
        if (sp.getBoolean("pref_my_profile", false)) {
            return sp.getString("pref_my_profile_name", Constants.PREFERENCE_MY_PROFILE_NAME_DEFAULT);
        }

        if (sp.getBoolean("pref_readymade_profile", false)) {
            return sp.getString("pref_readymade_profile_name", Constants.PREFERENCE_READYMADE_PROFILE_NAME_DEFAULT);
        }

        return null;
    }

    public Set<String> getProfileWhiteList() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        return sp.getStringSet("pref_profile_whitelist", Constants.PREFERENCE_PROFILE_WHITELIST_DEFAULT);
    }

    /**
     * Adds a category to the profile whitelist
     * @param category A category name
     */
    public void addCategoryToWhiteList(String category) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        SharedPreferences.Editor editor = sp.edit();

        // The stored set is copied into a new HashSet before it is changed, because Android
        // requires that the instance returned by getStringSet is not modified; editing it in place
        // may not be saved.
        Set<String> whitelist = new HashSet<String>(sp.getStringSet("pref_profile_whitelist", Collections.<String>emptySet()));
        whitelist.add(category);

        editor.putStringSet("pref_profile_whitelist", whitelist);
        editor.apply();
    }

    /**
     * Removes a category from the profile whitelist
     * @param category A category name
     */
    public void removeCategoryFromWhiteList(String category) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        SharedPreferences.Editor editor = sp.edit();

        Set<String> whitelist = new HashSet<String>(sp.getStringSet("pref_profile_whitelist", Collections.<String>emptySet()));
        // Removing a name that is not present leaves the set unchanged, but it is still written
        // back.
        whitelist.remove(category);

        editor.putStringSet("pref_profile_whitelist", whitelist);
        editor.apply();
    }

    /**
     * Gets a UUID
     * @return UUID
     */
    public String getUUID() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
        String uuid = sp.getString("pref_uuid", Constants.PREFERENCE_UUID_DEFAULT);
        // On the first call, when no value or an empty one is stored, a random UUID is generated,
        // saved with apply (which writes asynchronously) and returned at once; later calls return
        // the saved value.
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pref_uuid", uuid);
            editor.apply();
        }
        return uuid;
    }
}
