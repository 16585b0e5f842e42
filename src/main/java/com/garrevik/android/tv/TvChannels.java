/*
 * Loads the TV channel list for the activity. The constructor requests the channels from the API,
 * honoring the paid-channels preference. On success the list is sorted by id, reordered by the
 * user's saved order, pushed to the TvActivity through updateChannels, and cached as JSON in the
 * default SharedPreferences together with a timestamp. readFromCache can refill the list from that
 * cache while the cache is under a week old. getChannels exposes the current list.
 */
package com.garrevik.android.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garrevik.android.Constants;
import com.garrevik.android.net.RESTClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvChannels {

    private Context mContext;
    private ArrayList<TvChannel> mChannels;

    /**
     * Keys in the default SharedPreferences. CACHE_AGE stores the write time in seconds, not
     * milliseconds.
     */
    public static final String CACHE_FILE = "PREF_CACHE_CHANNELS";
    public static final String CACHE_AGE = "PREF_CACHE_AGE";


    /**
     * The Context must be a TvActivity, because the success callback casts it to call
     * updateChannels.
     */
    public TvChannels(Context context) {

        mContext = context;
        mChannels = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showPaidChannels = preferences.getBoolean("pref_show_paid_channels", false);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The preference is sent as the literal string "true" or "false".
        params.put("paid", showPaidChannels ? "true" : "false");
        Call<List<TvChannel>> call = RESTClient.getInstance()
                .getMethods().getTVChannelsNewApi(Constants.API_KEY, params);

        call.enqueue(new Callback<List<TvChannel>>() {
            @Override
            public void onResponse(Call<List<TvChannel>> call, Response<List<TvChannel>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Collects the same channels in id order for the cache, so the cache holds
                    // them before the user's ordering is applied.
                    JSONArray array = new JSONArray();
                    List<TvChannel> channels = preArrangeTVChannels(response.body());
                    // The fetched channels replace any read from the cache.
                    mChannels.clear();
                    for (TvChannel channel : channels) {
                        mChannels.add(new TvChannel(channel.id, channel.name));
                        try {
                            JSONObject object = new JSONObject();
                            object.put("id", channel.id);
                            object.put("name", channel.name);
                            array.put(object);
                        } catch (JSONException e) {
                            // A channel that fails to serialise is still shown but left out of the
                            // cache.
                            e.printStackTrace();
                        }
                    }
                    // An empty response leaves the list empty and skips both the activity update
                    // and the cache write.
                    if (mChannels.size() > 0) {
                        // Ordering must happen before updateChannels so that the tabs are created
                        // in the user's order.
                        orderChannels();
                        ((TvActivity) mContext).updateChannels();
                        channelsToCache(array);
                    }
                } else {
                    Toast.makeText(mContext, "TV-kanavia ei voitu noutaa.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<TvChannel>> call, Throwable t) {
                Toast.makeText(mContext, "TV-kanavia ei voitu noutaa.", Toast.LENGTH_LONG).show();
            }
        });

    } // constructor


    /**
     * Reorders mChannels by the JSON id array saved in pref_tv_channels, then appends the channels
     * the array does not mention. The field is replaced by a new list.
     */
    private void orderChannels() {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        String selectedTVChannels = p.getString("pref_tv_channels",
                Constants.PREFERENCE_TV_CHANNELS_DEFAULT);

        ArrayList<Integer> items = new ArrayList<>();

        // getString can return null if the default constant is null, and then no reordering
        // happens.
        if (selectedTVChannels != null) {

            try {
                JSONArray arr = new JSONArray(selectedTVChannels);

                Set<Integer> itemSet = new TreeSet<>();

                for (int i = 0; i < arr.length(); i++) {
                    int x = arr.getInt(i);
                    // Keeps only the first occurrence of each id, so the saved order is decided by
                    // first appearance.
                    if (!itemSet.contains(x)) {
                        items.add(x);
                        itemSet.add(x);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } // catch

        } // if

        // No saved order to apply
        if (items.size() <= 0) {
            return;
        }

        ArrayList<TvChannel> ordered = new ArrayList<>();

        // Example: saved "[9,3,9]" gives items [9,3], and mChannels [3,7,9] becomes [9,3], then 7
        // is appended, giving [9,3,7]. Saved ids with no matching channel are ignored.
        for (int i : items) {
            for (TvChannel channel : mChannels) {
                if (channel.id == i) {
                    ordered.add(channel);
                } // if
            } // for
        } // for

        // Unmentioned channels keep their current id order at the end.
        for (TvChannel channel : mChannels) {
            if (!items.contains(channel.id)) {
                ordered.add(channel);
            }
        }

        mChannels = ordered;

    } // orderChannels


    private void channelsToCache(JSONArray json) {

        // Seconds, to match the age check in readFromCache.
        long now = System.currentTimeMillis() / 1000L;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CACHE_FILE, json.toString());
        editor.putLong(CACHE_AGE, now);
        // apply writes asynchronously, so the method does not wait for the write to reach storage.
        editor.apply();

    } // channelsToCache


    /**
     * Appends cached channels to the current list without clearing it. Returns true only if at
     * least one channel was read from a cache younger than a week.
     */
    public boolean readFromCache() {

        long now = System.currentTimeMillis() / 1000L;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String cachedFile = preferences.getString(CACHE_FILE, null);
        long cacheTime = preferences.getLong(CACHE_AGE, 0L);

        // A missing cache or a zero timestamp counts as no cache.
        if (cachedFile == null || cacheTime <= 0L) {
            return false;
        }

        // 60 × 60 × 24 × 7 = 604800 seconds. The absolute value also rejects a timestamp lying
        // that far in the future, for example after a clock change.
        if (Math.abs(now - cacheTime) > 60L * 60L * 24L * 7L) {
            return false;
        }

        try {
            JSONArray arr = new JSONArray(cachedFile);
            JSONObject obj;

            for (int i = 0; i < arr.length(); ++i) {
                try {
                    obj = arr.getJSONObject(i);
                    // An entry missing id or name, or not an object, is skipped while the rest
                    // still load.
                    mChannels.add(new TvChannel(obj.getInt("id"), obj.getString("name")));
                } catch (JSONException ex) {
                    // Do nothing
                }
            }

            if (mChannels.size() > 0) {
                return true;
            }

        } catch (JSONException x) {
            x.printStackTrace();
        }

        return false;
    }


    /**
     * Returns the response channels sorted by ascending id. Example: ids [7,3,9] are sorted to
     * [3,7,9], and each id is matched to the first channel carrying it, giving channels 3, 7, 9.
     */
    private ArrayList<TvChannel> preArrangeTVChannels(List<TvChannel> response) {
        ArrayList<TvChannel> items = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        for (TvChannel channel: response) {
            ids.add(channel.id);
        }

        Collections.sort(ids);

        for (Integer id: ids) {
            for (TvChannel item:  response) {
                if (id == item.id) {
                    items.add(item);
                    break;
                }
            }
        }

        return items;
    }


    /**
     * Returns the live list. orderChannels swaps in a new list, so a reference obtained earlier
     * keeps the old contents and order.
     */
    public ArrayList<TvChannel> getChannels() {
        return mChannels;
    }

}
