/*
 * Backs a news list that mixes heading rows, story rows and ad rows, each recycled through its own
 * view holder. Ad rows and story rows share one cache of ad wrappers keyed by ad slot index. A
 * story row can ask for a later slot to be preloaded, and when the ad row for that slot is bound
 * it reuses the cached banner instead of creating another. The host activity must forward pause,
 * resume and destroy to the matching methods so that every cached banner gets those events,
 * whether it is on screen or not. Story rows need a MainActivity context to look up read state.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.ad.DFPAdManager;
import com.garrevik.android.ad.XandrAdWrapper;
import com.garrevik.android.model.NewsItem;
import com.appnexus.opensdk.BannerAdView;

import java.util.ArrayList;

import timber.log.Timber;

public class NewsItemAdapter extends ArrayAdapter<NewsItem> {
    private Context mContext;
    private ArrayList<NewsItem> mItems;
    private static final int TYPE_HEADING = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_AD = 2;

    // <ad slot index, ad wrapper>
    SparseArray<XandrAdWrapper> adCache = new SparseArray<>(DFPAdManager.getInstance().getAdCount());

    public NewsItemAdapter(Context context, ArrayList<NewsItem> newsItems) {
        super(context, 0, newsItems);
        mContext = context;
        mItems = newsItems;
    }

    /**
     * Walks the cache by storage position with valueAt, so every cached slot is reached even when
     * slot indexes have gaps; wrappers without a banner view are skipped.
     */
    public void activityOnDestroy() {
        for (int i = 0; i < adCache.size(); i++) {
            XandrAdWrapper adWrapper = adCache.valueAt(i);

            if (adWrapper != null && adWrapper.getBannerView() != null)
                adWrapper.getBannerView().activityOnDestroy();
        }
    }

    /**
     * Same walk over the cache as activityOnDestroy, forwarding the pause event to each cached
     * banner view.
     */
    public void activityOnPause() {
        for (int i = 0; i < adCache.size(); i++) {
            XandrAdWrapper adWrapper = adCache.valueAt(i);

            if (adWrapper != null && adWrapper.getBannerView() != null)
                adWrapper.getBannerView().activityOnPause();
        }
    }

    /**
     * Same walk over the cache as activityOnDestroy, forwarding the resume event to each cached
     * banner view.
     */
    public void activityOnResume() {
        for (int i = 0; i < adCache.size(); i++) {
            XandrAdWrapper adWrapper = adCache.valueAt(i);

            if (adWrapper != null && adWrapper.getBannerView() != null)
                adWrapper.getBannerView().activityOnResume();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE constants so ListView keeps a separate recycle pool for each
        // kind, and a convertView passed back always carries the holder class its type expects.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        NewsItem item = getItem(position);

        // Heading is checked first, so an item flagged as both heading and ad renders as a
        // heading.
        if (item.isHeading()) {
            return TYPE_HEADING;
        } else if (item.isAd()) {
            return TYPE_AD;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Returns -1 when no ads are configured or the slot lies past the configured count, and
     * otherwise returns the index unchanged. With a count of 3, index 2 stays 2 and index 3
     * becomes -1. A negative index is returned as is, so callers still reject it by testing for a
     * negative result.
     */
    private int validateAdIndex(int adIndex) {
        int adCount = DFPAdManager.getInstance().getAdCount();

        if (adCount == 0 || adIndex >= adCount) {
            return -1;
        } else {
            return adIndex;
        }
    }

    private void loadAd(NewsItem item, ViewHolderAd viewHolder) {
        RelativeLayout adSlot = viewHolder.adSlot;
        int currentAdIndex = viewHolder.currentAdIndex;

        // Cleared before any early return, because a recycled ad row may still hold the banner of
        // the slot it showed before, and a row whose slot has no ad must end up empty.
        adSlot.removeAllViews();

        if (item == null) {
            Timber.d("*** invalid news item");
            return;
        }

        Timber.d("*** loadAd: %d / start loading! IAB:%s", currentAdIndex, item.getIABCodeString());

        if (validateAdIndex(currentAdIndex) < 0) {
            Timber.d("*** no ad for this slot %d", currentAdIndex);
            return;
        }

        // check if we have already cached ad for this slot
        XandrAdWrapper cache = adCache.get(currentAdIndex);
        // A cached banner may still be attached to another recycled row. A view can have only one
        // parent, so it is detached before being added here. The progress view goes in after the
        // banner only while the wrapper reports that the ad is not yet loaded.
        if (cache != null) {
            Timber.d("*** found cache! %d", currentAdIndex);
            BannerAdView bannerView = cache.getBannerView();

            if (bannerView != null && bannerView.getParent() != null)
                ((ViewGroup)bannerView.getParent()).removeView(bannerView);

            adSlot.addView(bannerView);

            if (!cache.isLoaded())
                adSlot.addView(DFPAdManager.getInstance().getProgressView(mContext));

            return;
        }

        // create a new wrapper for the banner view
        XandrAdWrapper adWrapper = new XandrAdWrapper(mContext, currentAdIndex);
        // The wrapper is cached before its load starts, so a rebind of this slot during loading
        // finds it instead of starting a second request. On later binds, the progress view is
        // added again only while the ad is not loaded.
        BannerAdView dfpAdView = adWrapper.createBannerView(item.getTitle());

        // add created wrapper to cache (one for each slot)
        adCache.put(currentAdIndex, adWrapper);
        adSlot.addView(dfpAdView);
        adSlot.addView(DFPAdManager.getInstance().getProgressView(mContext));

        // update application info
        DFPAdManager.getInstance().updateApplicationInfo(item.getIABCodeString());

        // load ad
        adWrapper.loadBannerView();
    }

    /**
     * Finds the ad item by counting only ad items in list order, starting from 0. In [heading,
     * story, ad, story, ad], index 1 selects the ad at list position 4. The banner is created,
     * cached and loaded but attached to no view; loadAd attaches it when that slot's row is bound.
     * A slot that is already cached is left alone, so repeated binds of the same story row start
     * no duplicate loads.
     */
    private void preloadAd(int adIndex) {
        if (adIndex < 0 || validateAdIndex(adIndex) < 0)
            return;

        NewsItem newsItem = null;
        int i = 0;

        for (NewsItem item : mItems) {
            if (!item.isAd())
                continue;

            if (i == adIndex) {
                newsItem = item;
                break;
            }

            i++;
        }

        if (newsItem == null) {
            Timber.d("*** invalid NewsItem!");
            return;
        }

        Timber.d("*** preloadAd: %d / start loading! IAB:%s", adIndex, newsItem.getIABCodeString());

        if (adCache.get(adIndex) != null) {
            Timber.d("*** preloadAd: %d / already cached!", adIndex);
            return;
        }

        // create a new wrapper for the banner view
        XandrAdWrapper adWrapper = new XandrAdWrapper(mContext, adIndex);
        adWrapper.createBannerView(newsItem.getTitle());

        // add created wrapper to cache (one for each slot)
        adCache.put(adIndex, adWrapper);

        // update application info
        DFPAdManager.getInstance().updateApplicationInfo(newsItem.getIABCodeString());

        // load ad
        adWrapper.loadBannerView();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsItem item = getItem(position);
        // -1 means no preload; only story rows set it.
        int preloadNextAdIndex = -1;
        int type = getItemViewType(position);

        if (type == TYPE_HEADING) {
            // heading item

            ViewHolderHeading viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_heading, parent, false);
                viewHolder = new ViewHolderHeading();
                viewHolder.title = convertView.findViewById(R.id.news_heading_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderHeading)convertView.getTag();
            }

            viewHolder.title.setText(item.getHeading());

        } else if (type == TYPE_AD) {
            // ad item

            ViewHolderAd viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.news_list_ad, parent, false);
                viewHolder = new ViewHolderAd();
                viewHolder.adSlot = convertView.findViewById(R.id.ad_view_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderAd)convertView.getTag();
            }

            // Written on every bind because the holder is reused across ad rows of different
            // slots, and loadAd reads the slot from it.
            viewHolder.currentAdIndex = item.getAdIndex();

            loadAd(item, viewHolder);

        } else {
            // news item

            ViewHolderItem viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.title = convertView.findViewById(R.id.item_list_row_title);
                viewHolder.info = convertView.findViewById(R.id.item_list_row_info);
                viewHolder.stats = convertView.findViewById(R.id.item_list_row_stats);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem)convertView.getTag();
            }

            viewHolder.title.setText(item.getTitle());
            viewHolder.info.setText(item.getInfo());
            viewHolder.stats.setText(item.getStats());

            // Casting the context requires the adapter to be built with a MainActivity. The title
            // color is set on every path so a recycled row never keeps the previous item's color.
            // The dark-theme preference counts as on when it is unset.
            if (((MainActivity)getContext()).hasReadItem(item.getId())) {
                viewHolder.title.setTextColor(getContext().getResources().getColor(R.color.readItemTitle));
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_dark_theme", true)) {
                    viewHolder.title.setTextColor(getContext().getResources().getColor(R.color.unreadItemTitleDark));
                } else {
                    viewHolder.title.setTextColor(getContext().getResources().getColor(R.color.unreadItemTitleLight));
                }
            }

            preloadNextAdIndex = item.getPreloadAdIndex();
        }

        // Lets a story row start the banner for a given slot before that slot's ad row is bound.
        if (preloadNextAdIndex >= 0) {
            preloadAd(preloadNextAdIndex);
        }

        return convertView;
    }

    private static class ViewHolderHeading {
        TextView title;
    }

    private static class ViewHolderItem {
        TextView title;
        TextView info;
        TextView stats;
    }

    private static class ViewHolderAd {
        RelativeLayout adSlot;
        /**
         * -1 marks a holder that is not yet bound to any slot.
         */
        int currentAdIndex = -1;
    }
}
