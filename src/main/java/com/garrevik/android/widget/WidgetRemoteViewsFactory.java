/*
 * Feeds the rows of a home-screen widget's list. On each refresh, onDataSetChanged reads the theme
 * and content-size preferences into cached colors and text sizes. It then fetches news items over
 * REST according to the content chosen for this widget, turns them into NewsItem rows in mList,
 * and broadcasts success or failure to WidgetProvider. getCount and getViewAt then read mList and
 * the cached styles, so they depend on onDataSetChanged having run first. Until it has, the style
 * fields are still zero.
 */
package com.garrevik.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.MostVotedAndClicked;
import com.garrevik.android.model.NewApiNewsItem;
import com.garrevik.android.model.NewsItem;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.util.UserPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import timber.log.Timber;

/**
 * This is the factory class that feeds widget list view
 */
public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext = null;
    private int mAppWidgetId;
    /**
     * Rebuilt from scratch on every onDataSetChanged; list positions passed to getViewAt index
     * straight into it.
     */
    private List<NewsItem> mList = new ArrayList<NewsItem>();
    private UserPreferences userPreferences;

    /**
     * Style fields are written only by readStyles; if it throws partway, the fields it has not yet
     * reached keep their previous values.
     */
    private boolean mPrefDarkTheme;
    private String mPrefContentSize;
    private int mHeadingColor;
    /**
     * Text sizes are stored already divided by scaledDensity, so they can be passed to
     * TextView.setTextSize(float), which treats its argument as sp.
     */
    private float mHeadingSize;
    private int mItemTitleColor;
    private float mItemTitleSize;
    private int mItemInfoColor;
    private float mItemInfoSize;
    private int mItemStatsColor;
    private float mItemStatsSize;

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // The widget id is parsed from the scheme-specific part of the intent's data URI, so a
        // part of "42" gives id 42; missing data or a non-numeric part throws here.
        mAppWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        userPreferences = new UserPreferences();
    }

    /**
     * Nothing is set up or torn down here, because all loading happens in onDataSetChanged.
     */
    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Builds four off-screen TextViews, applies one of six style sets picked by theme (dark or
     * light) and content size (small, big or anything else), and reads back the resulting colors
     * and sizes.
     */
    private void readStyles() {
        try {
            SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Dark theme and the "default" size are the fallbacks when the preferences were never
            // set.
            mPrefDarkTheme = userPrefs.getBoolean("pref_dark_theme", true);
            mPrefContentSize = userPrefs.getString("pref_content_size", "default");

            // Get other necessary widget styles dynamically
            TextView heading = new TextView(mContext);
            TextView itemTitle = new TextView(mContext);
            TextView itemInfo = new TextView(mContext);
            TextView itemStats = new TextView(mContext);
            // Dividing a pixel size by this converts it back to sp; for example, a 24 px style at
            // scaledDensity 1.5 gives 16.
            float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;

            if (mPrefDarkTheme) {
                // Any content-size value other than "small" or "big" falls through to the default
                // styles.
                if (mPrefContentSize.equals("small")) {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_dark_small);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_dark_small);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_dark_small);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_dark_small);
                } else if (mPrefContentSize.equals("big")) {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_dark_big);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_dark_big);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_dark_big);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_dark_big);
                } else {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_dark_default);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_dark_default);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_dark_default);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_dark_default);
                }
            } else {
                if (mPrefContentSize.equals("small")) {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_light_small);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_light_small);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_light_small);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_light_small);
                } else if (mPrefContentSize.equals("big")) {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_light_big);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_light_big);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_light_big);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_light_big);
                } else {
                    heading.setTextAppearance(mContext, R.style.news_list_heading_light_default);
                    itemTitle.setTextAppearance(mContext, R.style.news_list_title_light_default);
                    itemInfo.setTextAppearance(mContext, R.style.news_list_info_light_default);
                    itemStats.setTextAppearance(mContext, R.style.news_list_stats_light_default);
                }
            }
            mHeadingColor = heading.getCurrentTextColor();
            mHeadingSize = heading.getTextSize()/fontScale;
            mItemTitleColor = itemTitle.getCurrentTextColor();
            mItemTitleSize = itemTitle.getTextSize()/fontScale;
            mItemInfoColor = itemInfo.getCurrentTextColor();
            mItemInfoSize = itemInfo.getTextSize()/fontScale;
            mItemStatsColor = itemStats.getCurrentTextColor();
            mItemStatsSize = itemStats.getTextSize()/fontScale;

        } catch (Exception e) {
            Timber.d("*** Failed to read styles: %s", e.getLocalizedMessage());
        }
    }

    private List<NewApiNewsItem> loadNewsItems(String category) {
        // The key "category" is added to the map returned by getUserParams before the request, and
        // only when a non-empty category is given.
        LinkedHashMap<String, String> params = userPreferences.getUserParams();
        if (category != null && category.length() > 0) {
            params.put("category", category);
        }
        List<NewApiNewsItem> newsItemsList = new ArrayList<NewApiNewsItem>();
        try {
            // Exceptions leave the empty list in place; a null result from the call is returned as
            // is and is caught by the null check in onDataSetChanged.
            newsItemsList = RESTClient.getInstance().getMethods()
                    .getWidgetNewsItems(Constants.API_KEY, params);
        } catch (Exception e) {
            Timber.d("*** Failed to getWidgetNewsItems: %s", e.getLocalizedMessage());
        }
        return newsItemsList;
    }

    /**
     * Chooses one of the returned lists to show. With four or more lists it uses index 2. With one
     * to three it uses index 0, and with none the result is empty. For example, 4 lists give the
     * third, and 3 lists give the first.
     */
    private List<NewApiNewsItem> loadMostClickedNewsItems() {
        LinkedHashMap<String, String> params = userPreferences.getUserParams();
        List<NewApiNewsItem> newsItemsList = new ArrayList<NewApiNewsItem>();
        try {
            List<MostVotedAndClicked> mostClickedDataList = RESTClient.getInstance().getMethods()
                    .getWidgetMostClickedNewsItems(Constants.API_KEY, params);
            if (mostClickedDataList.size() > 3) {
                // With more than three lists returned, the third one is used
                newsItemsList.addAll(mostClickedDataList.get(2).getItems());
            } else if (mostClickedDataList.size() > 0) {
                // Any exception, including one from a null response list, is swallowed, and the
                // items gathered so far are returned.
                newsItemsList.addAll(mostClickedDataList.get(0).getItems());
            }
        } catch (Exception e) {
            Timber.d("*** Filed to loadMostClickedNewsItems: %s", e.getMessage());
        }
        return newsItemsList;
    }

    /**
     * Called by the widget host to refresh the data. It reloads the styles, clears the rows,
     * fetches items for the widget's selected content, and then signals WidgetProvider whether
     * content arrived.
     */
    public void onDataSetChanged() {
        Timber.d("*** Widget: onDataSetChanged");
        readStyles();
        // Clearing before fetching means a failed fetch leaves the widget with no rows rather than
        // stale ones.
        mList.clear();
        String selectedContent = WidgetProvider.getContentId(mContext, mAppWidgetId);
        List<NewApiNewsItem> newsItemsList;
        // The stored content id is compared with localized category names: the "new" name fetches
        // without a category, the "popular" name uses the most-clicked feed, and any other value
        // is sent as the category itself.
        if (selectedContent.equals(mContext.getString(R.string.category_name_new))) {
            newsItemsList = loadNewsItems(null);
        } else if (selectedContent.equals(mContext.getString(R.string.category_name_popular))) {
            newsItemsList = loadMostClickedNewsItems();
        } else {
            newsItemsList = loadNewsItems(selectedContent);
        }
        // Success is judged by the fetched list rather than by mList, so a response whose items
        // all lack an id still sends the updated broadcast with zero rows.
        if (newsItemsList != null && newsItemsList.size() > 0) {
            for (NewApiNewsItem item : newsItemsList) {
                // Items without an id are dropped and never become rows.
                if (item.getId() != null) {
                    mList.add(new NewsItem(item.getId(), // id
                            item.getTitle(), // title
                            item.getLink(), // url
                            item.isCustomItem(), // isCustomItem
                            new TimeStampService().makeInfo(item.getSource(), item.getCategory(),
                                    item.getTimestamp(), false), // info
                            new TimeStampService().makeStats(item.getClicks(), item.getVotes(),
                                    item.isCustomItem()), // stats
                            -1)); // no heading
                }
            }
            Timber.d("*** Widget: onDataSetChanged: updated!");
            // Send intent to widget provider
            Intent updatedIntent = new Intent(mContext, WidgetProvider.class);
            updatedIntent.setAction(WidgetProvider.ACTION_CONTENT_UPDATED);
            // The widget id rides along so the provider knows which widget instance this result
            // belongs to.
            updatedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            mContext.sendBroadcast(updatedIntent);
        } else {
            Timber.d("*** Widget: onDataSetChanged: failed!");
            // Send intent to widget provider
            Intent failedIntent = new Intent(mContext, WidgetProvider.class);
            // Sent when the fetch produced null or an empty list, carrying the widget id like the
            // success broadcast.
            failedIntent.setAction(WidgetProvider.ACTION_CONTENT_FAILED);
            failedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            mContext.sendBroadcast(failedIntent);
        }
    }

    public int getCount() {
        return mList.size();
    }

    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is rebuilt; this matches
        // hasStableIds returning false.
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }

    public int getViewTypeCount() {
        // List item types count: default item + heading
        return 2;
    }

    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    /**
     * Inflates either the heading layout or the item layout for the row, applying the cached
     * colors and sp sizes to each text field through RemoteViews reflection calls.
     */
    public RemoteViews getViewAt(int position) {
        NewsItem item = mList.get(position);
        RemoteViews rv;
        if(item.isHeading()) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.news_list_heading);
            rv.setTextColor(R.id.news_heading_title, mHeadingColor);
            // "setTextSize" is invoked with a float, so the value is read as sp, matching how
            // readStyles derived it.
            rv.setFloat(R.id.news_heading_title, "setTextSize", mHeadingSize);
            rv.setTextViewText(R.id.news_heading_title, item.getHeading());
        } else {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.news_list_item_widget);
            rv.setTextColor(R.id.item_list_row_title, mItemTitleColor);
            rv.setFloat(R.id.item_list_row_title, "setTextSize", mItemTitleSize);
            rv.setTextViewText(R.id.item_list_row_title, item.getTitle());
            rv.setTextColor(R.id.item_list_row_info, mItemInfoColor);
            rv.setFloat(R.id.item_list_row_info, "setTextSize", mItemInfoSize);
            rv.setTextViewText(R.id.item_list_row_info, item.getInfo());
            rv.setTextColor(R.id.item_list_row_stats, mItemStatsColor);
            rv.setFloat(R.id.item_list_row_stats, "setTextSize", mItemStatsSize);
            rv.setTextViewText(R.id.item_list_row_stats, item.getStats());
            // Set click listener for clicking list item title
            Intent intent = new Intent(WidgetProvider.ACTION_OPEN_ITEM);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            Bundle extras = new Bundle();
            extras.putString(WidgetProvider.ACTION_OPEN_ITEM_URL, item.getUrl());
            intent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.item_list_row_title, intent);
        }
        return rv;
    }
}
