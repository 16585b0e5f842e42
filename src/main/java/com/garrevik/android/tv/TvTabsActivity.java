/*
 * Lets the user reorder TV channels in a DynamicListView and stores the order as a JSON array in
 * the "pref_tv_channels" preference. onCreate reads the stored order without duplicates into
 * mChannelsOrdered, then fetches the channel list. Its callback sorts the channels by id, fills
 * mChannelsAll and mChannelLookup, and calls fillList. fillList lists stored channels first, then
 * channels not stored. mListItems is handed to both the list view and its adapter, and onPause
 * reads that list back when the activity finishes, merging it with the stored order. A help icon
 * in the action bar blinks until the help image has been opened once.
 */
package com.garrevik.android.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.adapter.StableArrayAdapter;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.view.DynamicListView;
import com.garrevik.android.view.DynamicListViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvTabsActivity extends Activity {
    /**
     * Preference key; once true, the blinking help icon is no longer installed.
     */
    public static final String TV_PREFERENCE_HELP_SHOWN = "tv_pref_help_shown";

    /**
     * Rows in display order. onPause reads their ids back as strings.
     */
    private ArrayList<DynamicListViewItem> mListItems = new ArrayList<DynamicListViewItem>();
    private DynamicListView mListSelectedView;

    /**
     * Stored order without duplicates, kept in order of first appearance.
     */
    private ArrayList<Integer> mChannelsOrdered = new ArrayList<Integer>();
    /**
     * Ids returned by the server, in ascending order after preArrangeTVChannels.
     */
    private ArrayList<Integer> mChannelsAll = new ArrayList<Integer>();

    /**
     * Maps an id to the channel name shown on its row.
     */
    private HashMap<Integer, String> mChannelLookup = new HashMap<Integer,String>();

    private Animation mAnimation;
    private MenuItem mMenuItemHelp;
    private ImageView mImageViewHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Apply theme settings
        if (sharedPreferences.getBoolean("pref_dark_theme", true)) {
            this.setTheme(R.style.CustomThemeHoloDarkDefault);
        } else {
            this.setTheme(R.style.CustomThemeHoloLightDefault);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_tabs);

        // Show app icon in action bar and make it clickable
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("J\u00e4rjest\u00e4 TV-kanavat");

        String tvChannels = sharedPreferences.getString("pref_tv_channels", Constants.PREFERENCE_TV_CHANNELS_DEFAULT);
        if (tvChannels != null) {
            try {
                JSONArray channelsArray = new JSONArray(tvChannels);
                // The set is only used for membership tests. Example: stored [3,1,3,2] gives
                // mChannelsOrdered [3,1,2].
                Set<Integer> idSet = new TreeSet<Integer>();
                Integer id;

                for (int i = 0; i < channelsArray.length(); i++) {
                    // getInt also accepts the numeric strings that onPause writes.
                    id = channelsArray.getInt(i);

                    if (idSet.contains(id) == false) {
                        mChannelsOrdered.add(id);
                        idSet.add(id);
                    }
                }
            } catch (Exception e) {
                // On a parse error, ids read before the error stay. With none, fillList falls back
                // to the fetched order.
                e.printStackTrace();
            }
        }

        // Called after parsing, so fillList can rely on mChannelsOrdered being ready.
        getTVChannels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.favorite_tabs_activity_actions, menu);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean helpShown = sharedPreferences.getBoolean(TV_PREFERENCE_HELP_SHOWN, false);
        // Only before the help has been seen is the menu item given a blinking image view.
        if (helpShown == false) {
            mMenuItemHelp = menu.findItem(R.id.action_help);
            mImageViewHelp = new ImageView(TvTabsActivity.this);
            // setBackground needs API 16; older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mImageViewHelp.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_help));
            } else {
                mImageViewHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_help));
            }
            mMenuItemHelp.setActionView(mImageViewHelp);

            mImageViewHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpImage();
                }
            });

            // Alpha runs from 1 to 0.25 over 500 ms and then back, repeating without end: one fade
            // out and in per second.
            mAnimation = new AlphaAnimation(1, (float)0.25);
            mAnimation.setDuration(500);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setRepeatMode(Animation.REVERSE);
            mMenuItemHelp.getActionView().startAnimation(mAnimation);
        }
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Up finishes the activity. Help opens the image and then still falls through to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            return(true);
        } else if (id == R.id.action_help) {
            helpImage();
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves only when leaving for good, so a plain pause does not overwrite the stored order.
        // Stored channels missing from the fetched list (paid ones while hidden, or all of them
        // when the fetch has not succeeded) keep their places; the listed ones fill the others in
        // the order shown, and the rest of the list follows.
        if (isFinishing()) {
            JSONArray channelsArray = new JSONArray();

            // Example: stored [5,2,9], fetched {2,5,7}. fillList shows [5,2,7]; the user drags
            // this to [7,5,2]. Stored 5 and 2 take list entries 7 and 5, 9 stays in place, and 2
            // is appended, giving ["7","5","9","2"].
            int shown = 0;
            for (Integer id : mChannelsOrdered) {
                channelsArray.put(mChannelsAll.contains(id) ? mListItems.get(shown++).id : id.toString());
            }
            for (int i = shown; i < mListItems.size(); i++) {
                channelsArray.put(mListItems.get(i).id);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("pref_tv_channels", channelsArray.toString());
            editor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Shows the help image in a dialog that closes when tapped. The first time it also stops the
     * blinking, removes the action view and records that the help was shown. Once mMenuItemHelp is
     * null, later calls only show the dialog.
     */
    private void helpImage() {
        ImageView imageView = new ImageView(TvTabsActivity.this);
        imageView.setImageResource(R.drawable.help_image_tv);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setPadding(10, 10, 10, 10);
        final Dialog imageDialog = new Dialog(TvTabsActivity.this);
        imageDialog.setTitle(getString(R.string.common_help));
        imageDialog.setContentView(imageView);
        imageDialog.show();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });

        if (mMenuItemHelp != null) {
            mAnimation.cancel();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mImageViewHelp.setBackgroundDrawable(null);
            } else {
                mImageViewHelp.setBackground(null);
            }
            mImageViewHelp.setVisibility(View.GONE);
            mMenuItemHelp.getActionView().setVisibility(View.GONE);
            mMenuItemHelp.setActionView(null);
            mMenuItemHelp = null;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TvTabsActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(TV_PREFERENCE_HELP_SHOWN, true);
            editor.apply();
        }
    }

    private void getTVChannels() {
        // The paid parameter is always sent, as "true" or "false", according to the preference.
        boolean showPaid = true;
        String paid = "true";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        showPaid = sharedPreferences.getBoolean("pref_show_paid_channels", false);
        if (showPaid == false) {
            paid = "false";
        }

        LinkedHashMap<String, String> tvChannelParams = new LinkedHashMap<String, String>();
        tvChannelParams.put("paid", paid);

        Call<List<TvChannel>> call = RESTClient.getInstance().getMethods().getTVChannelsNewApi(Constants.API_KEY, tvChannelParams);
        call.enqueue(new Callback<List<TvChannel>>() {
            @Override
            public void onResponse(Call<List<TvChannel>> call, Response<List<TvChannel>> response) {
                // On any failure only a toast appears: fillList never runs and the progress bar
                // stays.
                if (response.isSuccessful() && response.body() != null) {
                    List<TvChannel> tvChannels = response.body();
                    // Sorted by id before the ids are recorded, so channels not in the stored
                    // order are appended in ascending id order.
                    tvChannels = preArrangeTVChannels(tvChannels);

                    for (TvChannel channel : tvChannels) {
                        mChannelsAll.add(channel.id);
                        mChannelLookup.put(channel.id, channel.name);
                    }

                    fillList();
                } else {
                    Toast.makeText(getApplicationContext(), "TV-kanavia ei voitu noutaa.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<TvChannel>> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "TV-kanavia ei voitu noutaa.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the progress bar, then builds rows. Stored ids missing from the fetched list are
     * skipped, and fetched ids not stored follow in ascending order.
     */
    private void fillList() {
        View progressBar = findViewById(R.id.progressbar_favorite_tabs);
        progressBar.setVisibility(View.GONE);
        LinearLayout linearLayout = findViewById(R.id.linearlayout_favorite_tabs);
        linearLayout.setGravity(Gravity.TOP);

        if (mChannelsOrdered.size() > 0) {
            for (Integer id : mChannelsOrdered) {
                if (mChannelsAll.contains(id) == false) {
                    continue;
                }

                String channel = mChannelLookup.get(id);
                mListItems.add(new DynamicListViewItem(DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE, id.toString(), channel, DynamicListViewItem.DynamicListViewItemFavorite.NONE));
            }

            for (Integer id : mChannelsAll) {
                if (mChannelsOrdered.contains(id)) {
                    continue;
                }

                String channel = mChannelLookup.get(id);
                mListItems.add(new DynamicListViewItem(DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE, id.toString(), channel, DynamicListViewItem.DynamicListViewItemFavorite.NONE));
            }
        } else {
            // With no stored order the fetched, id-sorted order is used as it is.
            for (Integer id : mChannelsAll) {
                String channel = mChannelLookup.get(id);
                mListItems.add(new DynamicListViewItem(DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE, id.toString(), channel, DynamicListViewItem.DynamicListViewItemFavorite.NONE));
            }
        }

        mListSelectedView = findViewById(R.id.listview_selected_tabs);

        // The adapter and the list view both receive mListItems.
        StableArrayAdapter adapterSelected = new StableArrayAdapter(this, 0, mListItems);
        mListSelectedView.setItemList(mListItems);
        mListSelectedView.setAdapter(adapterSelected);
        mListSelectedView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Sorts channels by ascending id: it collects the ids, sorts them, and for each id picks the
     * first channel with that id. Example: ids 7, 2, 5 give 2, 5, 7. With duplicate ids, each copy
     * matches the first such channel, so that channel appears twice.
     */
    private ArrayList<TvChannel> preArrangeTVChannels(List<TvChannel> tvChannelsList) {
        ArrayList<TvChannel> tvChannels = new ArrayList<TvChannel>();
        ArrayList<Integer> preArrangedIdList = new ArrayList<Integer>();

        for (TvChannel channel : tvChannelsList) {
            preArrangedIdList.add(channel.id);
        }

        Collections.sort(preArrangedIdList);

        for (Integer preArrangedId : preArrangedIdList) {
            for (TvChannel channel : tvChannelsList) {
                // channel.id is an int, so preArrangedId is unboxed and the comparison is by
                // numeric value rather than by Integer identity.
                if (preArrangedId == channel.id) {
                    tvChannels.add(channel);
                    break;
                }
            }
        }

        return(tvChannels);
    }
}
