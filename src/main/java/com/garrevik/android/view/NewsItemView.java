/*
 * Shows one tab's news list and fills it from the REST client. Each loader method builds query
 * parameters, sends a request and, on success, replaces the list adapter with a fresh
 * NewsItemAdapter of heading, ad and news rows; on failure it shows the progress adapter with an
 * error text instead. mStoredRequest records which loader ran last so refresh() can replay it, and
 * the shared counters mItemCount and mAdCount drive ad placement across the first page and later
 * endless-scroll pages. Lazy tabs skip every network load until a local pager broadcast names this
 * tab's title. The context must be a MainActivity, because it is cast to one throughout to report
 * mUpdating changes and to track read, voted and reported items.
 */
package com.garrevik.android.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.activity.BrowserActivity;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.ad.DFPAdManager;
import com.garrevik.android.adapter.NewsItemAdapter;
import com.garrevik.android.adapter.NewsItemAdapterForReadingList;
import com.garrevik.android.adapter.ProgressAdapter;
import com.garrevik.android.listener.EndlessScrollListener;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.MostVotedAndClicked;
import com.garrevik.android.model.NewApiNewsItem;
import com.garrevik.android.model.NewsItem;
import com.garrevik.android.model.SearchItem;
import com.garrevik.android.model.SearchResult;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.net.iApiMethods;
import com.garrevik.android.util.ClickSender;
import com.garrevik.android.util.TagManagerUtils;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.util.UserPreferences;
import com.garrevik.android.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * ListView that also serves as a tab page through TabbedViewInterface; all row content comes from
 * whichever adapter the last loader installed.
 */
public class NewsItemView extends ListView implements TabbedViewInterface {
	private String mTitle;
	private String mTag;
	private Category mCategory;
	private String mIABCodeString;
	/**
	 * Replaced by each successful first-page load; scroll listeners keep the adapter that was
	 * current when they were made and append later pages into it.
	 */
	public NewsItemAdapter adapter;
	/**
	 * True while a request is in flight. Every path that changes it calls
	 * MainActivity.viewUpdateStatusChanged so the activity can read isUpdating().
	 */
	private boolean mUpdating;
	/**
	 * Number of server items handled since the last refresh(), passed to DFPAdManager to decide ad
	 * slots. It keeps growing across load-more pages, so ad positions continue rather than restart
	 * on each page.
	 */
	private int mItemCount;
	/**
	 * Number of ad rows inserted since the last refresh(); used as the index of the next ad row
	 * and in the preload decision.
	 */
	private int mAdCount;
	/**
	 * Used only to delay search requests, so a newer search can cancel one still waiting.
	 */
	private Handler mSearchHandler;
	/**
	 * The first element names the last loader ("latest", "featured", "category", "tags",
	 * "special", "search" or "readingList"); the second holds the tag, special-view name or search
	 * terms where one is needed. Loaders replace the list rather than edit it.
	 */
	private ArrayList<String> mStoredRequest;
	/**
	 * Same object as this, used inside anonymous classes where this would refer to the inner
	 * class.
	 */
	private NewsItemView mThis;
	/**
	 * Shown from construction until the first load succeeds, and again with an error text whenever
	 * a load fails.
	 */
	private ProgressAdapter mProgressAdapter;
	private Context mContext;
	/**
	 * Last heading row added by the first page of getNewsItems or getMyList; handed to the scroll
	 * listener so later pages continue the heading comparison from it.
	 */
	private String prevHeading;
	private UserPreferences userPreferences;
	/**
	 * Last long-press dialog, kept so it can be dismissed before a new one opens.
	 */
	private AlertDialog mAlertDialog;
	private ClickSender clickSender;
	/**
	 * While true, every network loader returns at once; only pagerReceiver sets it back to false.
	 */
	private boolean mLazyLoad;
	/**
	 * List position to restore after the next successful load; reset to 0 once used or when a load
	 * fails.
	 */
	private int savedPos = 0;

	/**
	 * Takes effect only when a later load succeeds, since only the success paths call
	 * setSelection.
	 */
	public void setSavedPos(int pos) {
		savedPos = pos;
	}

	/**
	 * The constructor registers pagerReceiver with LocalBroadcastManager, which holds registered
	 * receivers, so the owner must call this when the view is discarded or the receiver keeps
	 * receiving pager broadcasts.
	 */
	public void unregisterPagerReceiver() {
		if (null != pagerReceiver && null != mContext) {
			Timber.d("*** unregisterPagerReceiver: %s", mTitle);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(pagerReceiver);
		}
	}

	/**
	 * Starts the first load of a lazy tab when the pager reports that this tab's page is shown.
	 * The field initializer runs before the constructor body, so the receiver exists when the
	 * constructor registers it.
	 */
	public BroadcastReceiver pagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pageTitle = intent.getStringExtra("com.garrevik.android.BROADCAST_EXTRA_CURRENT_PAGE_TITLE");
			// Fires at most once per view: after the first match mLazyLoad stays false and later
			// broadcasts are ignored.
			if (null != pageTitle && pageTitle.equals(mTitle) && mLazyLoad) {
				Timber.d("*** lazy page is shown for the first time: %s", mTitle);
				// Must be cleared before refresh(), because every network loader returns
				// immediately while mLazyLoad is true and the refresh would otherwise do nothing.
				mLazyLoad = false;
				refresh();
			}
		}
	};

	/**
	 * A lazy view shows the progress row until the pager broadcast arrives; a non-lazy view still
	 * shows nothing but the progress row until one of the loader methods is called.
	 */
	public NewsItemView(Context context, String title, boolean lazyLoad) {
		super(context, null, 0);
		mContext = context;
		mTitle = title;
		mLazyLoad = lazyLoad;
		mThis = this;
		mSearchHandler = new Handler();
		mStoredRequest = new ArrayList<String>();
		mItemCount = 0;
		mAdCount = 0;
		mProgressAdapter = new ProgressAdapter(context, R.layout.simple_list_item_with_progress);
		// The progress adapter is installed first so the list shows a loading row before any data
		// arrives.
		mThis.setAdapter(mProgressAdapter);
		userPreferences = new UserPreferences();
		clickSender = new ClickSender();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garrevik.android.BROADCAST_INTENT_VIEW_PAGER");
		// Registered on the local broadcast manager, so only broadcasts sent inside this app with
		// the view-pager action reach pagerReceiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(pagerReceiver, intentFilter);
	}

	/**
	 * Gets the news item adapter for this tab
	 */
	public NewsItemAdapter getNewsItemAdapter() {
		return adapter;
	}

	/**
	 * Gets the name of the tab
	 */
	public String getTitle() {
		return mTitle;
	}

	public Category getCategory() {
		return mCategory;
	}

	public String getTag() {
		return mTag;
	}

	public boolean isUpdating() {
		return mUpdating;
	}

	/**
	 * Replays the last loader recorded in mStoredRequest. The list is empty after construction, so
	 * a loader must have run before this is called or get(0) throws IndexOutOfBoundsException. The
	 * ad counters are reset only here, so a direct call to a loader continues counting from the
	 * previous load.
	 */
	public void refresh() {
		String view = mStoredRequest.get(0);
		mItemCount = 0;
		mAdCount = 0;

		if (view.equals("latest")) {
			// Uusimmat
			latest();
			TagManagerUtils.pushCategoryRefreshEvent(mContext, "Uusimmat");
		} else if (view.equals("featured")) {
			// Etusivu
			featured();
			TagManagerUtils.pushCategoryRefreshEvent(mContext, "Etusivu");
		} else if (view.equals("category")) {
			// Normal category
			category(mCategory);
			TagManagerUtils.pushCategoryRefreshEvent(mContext, mTitle);
		} else if (view.equals("tags")) {
			// User tags
			tag(mStoredRequest.get(1));
			TagManagerUtils.pushCategoryRefreshEvent(mContext, mTitle);
		} else if (view.equals("special")) {
			// Special views
			specialView(mStoredRequest.get(1));
			TagManagerUtils.pushCategoryRefreshEvent(mContext, mTitle);
		} else if (view.equals("search")) {
			// Search
			search(mStoredRequest.get(1));
		} else if (view.equals("readingList")) {
			// My reading list
			readingList();
		}
	}

	/**
	 * Builds the list synchronously from MainActivity's reading list, with no network call, so
	 * mLazyLoad and mUpdating are not consulted or changed.
	 */
	public void readingList() {
		ArrayList<NewsItem> list = ((MainActivity) mContext).getReadingListContent();
		ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
		NewsItemAdapterForReadingList tmpAdapter = new NewsItemAdapterForReadingList(mContext, newsList);

		// Set where we came from
		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("readingList");

		// Copy items into the tmpAdapter
		for (NewsItem item : list) {
			// Each row is a new NewsItem built from the stored one with -1 as the last argument,
			// reusing its info and stats strings.
			tmpAdapter.add(new NewsItem(item.getId(), item.getTitle(), item.getUrl(), item.isCustomItem(), item.getInfo(), item.getStats(), -1));
		}

		// Set the tmpAdapter in UI
		mThis.setAdapter(tmpAdapter);

		// Same click handling as the other loaders: skip non-article rows, report the click, mark
		// the item read, then open its URL.
		mThis.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				NewsItem item = (NewsItem) parent.getItemAtPosition(position);
				// Heading and ad rows are not articles, so they open nothing and send no click.
				if (item == null || item.isHeading() || item.isAd()) {
					return;
				}
				clickSender.SendClick(item.getId());

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				MainActivity m = (MainActivity) mContext;

				// Saving the id and recoloring the title right away marks the row as read without
				// rebuilding the list.
				m.saveReadItem(item.getId());

				TextView tv = v.findViewById(R.id.item_list_row_title);
				tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

				// The preference defaults to false, so unless the user enabled it the URL opens in
				// BrowserActivity through the "url" extra.
				if (prefs.getBoolean("pref_open_in_browser", false)) {
					Garrevik.openURL(item.getUrl());
				} else {
					Intent browseIntent = new Intent(mContext, BrowserActivity.class);
					browseIntent.putExtra("url", item.getUrl());
					mContext.startActivity(browseIntent);
				}
			}
		});
	}

	public void latest() {
		LinkedHashMap<String, String> params = userPreferences.getUserParams(true);
		// The request is stored after this call because getNewsItems only enqueues the request and
		// its callbacks never read mStoredRequest. It is stored even when a lazy tab returns
		// early, so the pager broadcast's refresh() can replay it.
		getNewsItems(true, params);

		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("latest");
	}

	public void featured() {
		LinkedHashMap<String, String> params = userPreferences.getUserParams(true);
		try {
			// Java guarantees UTF-8 support, so the catch below never runs; "true" has no reserved
			// characters and is sent unchanged.
			params.put("featured", URLEncoder.encode("true", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Should not happen..
			e.printStackTrace();
		}

		getNewsItems(true, params);

		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("featured");
	}

	/**
	 * Puts contents of a particular category into this tab
	 * 
	 * @param c
	 *            the category
	 */
	public void category(Category c) {
		// c must be non-null; its id is sent as the category query value.
		String categoryId = c.getId().toString();
		String cIABCodeString = c.getIABCodeString();

		Timber.d("*** category tab: %s: %s", categoryId, cIABCodeString);

		LinkedHashMap<String, String> params = userPreferences.getUserParams(true);
		try {
			params.put("category", URLEncoder.encode(categoryId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Stored before the request so ad rows built in the callbacks use this category's code,
		// and so refresh() can replay the category later.
		mCategory = c;
		mIABCodeString = cIABCodeString;

		getNewsItems(true, params);

		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("category");
	}

	/**
	 * Puts contents of a particular tag into this tab
	 * 
	 * @param tag
	 *            the tag
	 */
	public void tag(String tag) {
		LinkedHashMap<String, String> params = userPreferences.getUserParams(true);
		try {
			// URLEncoder uses form encoding, so for example "a b" is sent as "a+b".
			params.put("tags", URLEncoder.encode(tag, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mTag = tag;

		getNewsItems(true, params);

		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("tags");
		// The tag is kept as the second element because refresh() passes it back to tag().
		mStoredRequest.add(tag);
	}

	/**
	 * Shows a special view such as most popular, most voted, headlines or my list
	 * 
	 * @param view
	 *            the name of the special view
	 */
	public void specialView(String view) {
		// The name is compared with localized string resources, so it must be one of those display
		// names; any other name loads nothing but is still stored and replayed by refresh().
		if (view.equals(getContext().getString(R.string.category_name_popular))) {
			getMostPopular();
		} else if (view.equals(getContext().getString(R.string.category_name_mostvoted))) {
			getMostVoted();
		} else if (view.equals(getContext().getString(R.string.category_name_headlines))) {
			getHeadlines();
		} else if (view.equals(getContext().getString(R.string.category_name_my_list))) {
			getMyList();
		}

		mStoredRequest = new ArrayList<String>();
		mStoredRequest.add("special");
		mStoredRequest.add(view);
	}

	/**
	 * Puts contents of a particular search into this tab
	 * 
	 * @param searchTerms
	 *            the search
	 */
	public void search(final String searchTerms) {
		// Cancels any search still waiting, so calls made within 250 ms of each other collapse
		// into the last one. For example, calls with "a", "ab" and "abc" in quick succession send
		// only the "abc" request.
		mSearchHandler.removeCallbacksAndMessages(null);
		Runnable code = new Runnable() {
			@Override
			public void run() {
				// Sends analytics
				TagManagerUtils.pushSearchEvent(mContext, searchTerms);

				LinkedHashMap<String, String> params = userPreferences.getUserParams();
				try {
					// The query is lowercased and trimmed before encoding, so "  Weather " and
					// "weather" send the same query.
					params.put("q", Util.URLEncode(searchTerms.toLowerCase().trim()));
				} catch (UnsupportedEncodingException e) {
					Timber.d("*** Failed to URLEncode query string: %s", e.getLocalizedMessage());
				}
				search(params);

				// Store the request in memory
				mStoredRequest = new ArrayList<String>();
				mStoredRequest.add("search");
				mStoredRequest.add(searchTerms);
			}
		};
		// run code after a 250 ms delay
		mSearchHandler.postDelayed(code, 250);
	}

	/**
	 * Sends the search and shows the results as plain rows. It does not check mLazyLoad, adds no
	 * headings or ads, sets up no paging and installs no long-press menu.
	 */
	private void search(LinkedHashMap<String, String> params) {
		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			// Offline, no request is sent and the progress adapter shows the no-connection text.
			mProgressAdapter.setErrorText("Ei internetyhteyttä");
			mThis.setAdapter(mProgressAdapter);
		} else {
			RESTClient.getInstance().getMethods().search(Constants.API_KEY, params).enqueue(new Callback<SearchResult>() {
				@Override
				public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();

					// Status 500 and 412 get fixed texts; any other failing code is shown in the
					// generic form, so 404 becomes "Virhe (404)".
					if (!response.isSuccessful()) {
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + r.code() + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						return;
					}

					SearchResult result = response.body();
					List<SearchItem> items = new ArrayList<SearchItem>();

					// A null body leaves the empty list in place, so the user sees an empty list
					// rather than an error text.
					if (result != null) {
						items = result.getSearchItems();
					}

					ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
					// A new adapter is made for each search, so earlier results are dropped rather
					// than merged.
					adapter = new NewsItemAdapter(mContext, newsList);

					for (SearchItem item : items) {
						// Bottom line
						adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), false, new TimeStampService().makeInfo(item.getSource(), item.getCategory(),
								item.getTimestamp(), true), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), false), -1));
					}

					mThis.setAdapter(adapter);
					mThis.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							NewsItem item = (NewsItem) parent.getItemAtPosition(position);
							if (item == null) {
								return;
							}

							// Heading and ad rows are skipped, though the rows built by this
							// search include neither kind.
							if (item.isHeading() || item.isAd())
								return;

							clickSender.SendClick(item.getId());

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
							MainActivity m = (MainActivity) mContext;
							m.saveReadItem(item.getId());

							TextView tv = v.findViewById(R.id.item_list_row_title);
							tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

							if (prefs.getBoolean("pref_open_in_browser", false)) {
								Garrevik.openURL(item.getUrl());
							} else {
								Intent browseIntent = new Intent(mContext, BrowserActivity.class);
								browseIntent.putExtra("url", item.getUrl());
								mContext.startActivity(browseIntent);
							}
						}
					});
				}

				@Override
				public void onFailure(Call<SearchResult> call, Throwable t) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
				}
			});
		}
	}

	// Loads news items with the given parameters
	private void getNewsItems(final boolean paginate, final LinkedHashMap<String, String> params) {
		// Lazy pages load only once they are shown
		if (mLazyLoad) {
			return;
		}

		Timber.d("*** getNewsItems: %s", mTitle);

		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			mProgressAdapter.setErrorText("Ei internetyhteyttä");
			mThis.setAdapter(mProgressAdapter);
			return;
		} else {
			// Set before the request is enqueued, so isUpdating() is true until one of the
			// callbacks clears it.
			mUpdating = true;
			((MainActivity) mContext).viewUpdateStatusChanged();
			RESTClient.getInstance().getMethods().getNewsItemsNewApi(Constants.API_KEY, userPreferences.getJWTIfNecessary(), params).enqueue(new Callback<List<NewApiNewsItem>>() {
				@Override
				public void onResponse(Call<List<NewApiNewsItem>> call, Response<List<NewApiNewsItem>> response) {

					// Besides the error text, a failed first page also drops any saved position,
					// so the next successful load starts at the top.
					if (!response.isSuccessful()) {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + r.code() + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						savedPos = 0;
						return;
					}
					List<NewApiNewsItem> items = response.body();
					long firststamp = 0;
					long laststamp = 0;

					// A null or empty body takes the else branch at the end and shows the no-news
					// text.
					if (items != null && items.size() >= 1) {
						// A success code of 204 with a non-empty body is reported as no content,
						// and the rows are ignored.
						if (response.code() == 204) {
							mUpdating = false;
							((MainActivity) mContext).viewUpdateStatusChanged();
							mProgressAdapter.setErrorText("Ei sisältöä");
							mThis.setAdapter(mProgressAdapter);
							return;
						}

						ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
						// Each first-page load builds a new adapter, so rows from the previous
						// load are discarded at setAdapter below.
						adapter = new NewsItemAdapter(mContext, newsList);

						// If the first item has no timestamp, firststamp stays 0 and the first
						// heading is computed from 0.
						if (items.get(0).getTimestamp() != null) {
							// Find out the first timestamp
							firststamp = items.get(0).getTimestamp();
						}

						// laststamp becomes the max_timestamp of the first load-more request; it
						// stays 0 when the last item has no timestamp.
						if (paginate) {
							if (items.get(items.size() - 1).getTimestamp() != null) {
								// Find out the last displayed item timestamp
								laststamp = items.get(items.size() - 1).getTimestamp();
							}
						}
						// Add heading using the first timestamp
						String firstHeading = new TimeStampService().WhatHeadingShouldBeUsed(firststamp);
						// The list always starts with a heading row, even when later items add no
						// headings of their own.
						adapter.add(new NewsItem(firstHeading));
						prevHeading = firstHeading;

						for (NewApiNewsItem item : items) {
							if (item.getTimestamp() != null) {
								// Add heading
								String h = new TimeStampService().checkIfNeedsHeading(prevHeading, item.getTimestamp());
								if (!h.equals("")) {
									adapter.add(new NewsItem(h));
									prevHeading = h;
								}
							}

							// Add ad if necessary
							if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
								adapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
								mAdCount++;
							}

							// Bottom line
							if (item.getId() != null) {
								adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService().makeInfo(item.getSource(),
										item.getCategory(), item.getTimestamp(), false), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()), DFPAdManager.getInstance()
										.shouldPreloadAd(mTitle, mItemCount, mAdCount)));
							}
							mItemCount++;
						}

						// Rows are added to the new adapter before it is installed, so the list
						// switches content in one step.
						mThis.setAdapter(adapter);
						mThis.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								NewsItem item = (NewsItem) parent.getItemAtPosition(position);
								if (item == null) {
									return;
								}

								if (item.isHeading() || item.isAd())
									return;

								clickSender.SendClick(item.getId());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								MainActivity m = (MainActivity) mContext;
								m.saveReadItem(item.getId());

								TextView tv = v.findViewById(R.id.item_list_row_title);
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

								if (prefs.getBoolean("pref_open_in_browser", false)) {
									Garrevik.openURL(item.getUrl());
								} else {
									Intent browseIntent = new Intent(mContext, BrowserActivity.class);
									browseIntent.putExtra("url", item.getUrl());
									mContext.startActivity(browseIntent);
								}
							}
						});

						setupItemLongClick(mTitle, RESTClient.getInstance().getMethods());
						if (paginate) {
							// The listener is created with init() because an anonymous class
							// cannot declare a constructor; init copies the first page's adapter,
							// last timestamp, last heading and parameter map, then returns the
							// listener so it can be passed inline.
							mThis.setOnScrollListener(new EndlessScrollListener() {
								NewsItemAdapter itemsAdapter = null;
								long mLastTimestamp = 0;
								String previousHeader = "";
								private LinkedHashMap<String, String> quParams;

								private EndlessScrollListener init(NewsItemAdapter adapter, long tstamp, String heading, LinkedHashMap<String, String> qParams) {
									itemsAdapter = adapter;
									mLastTimestamp = tstamp;
									previousHeader = heading;
									// This is the same map that built the first request, so the
									// max_timestamp entry written by each load-more request stays
									// in it for later ones.
									quParams = qParams;
									return this;
								}

								@Override
								public void onLoadMore(int page, int totalItemsCount) {
									TagManagerUtils.pushLoadMoreEvent(mContext, mTitle);

									// Patch params with old timestamp, for max_timestamp
									try {
										// Pages go backwards in time: with a last timestamp of
										// 12345 the next request asks for items up to 12345, and
										// the next page's last timestamp becomes the following
										// limit.
										quParams.put("max_timestamp", URLEncoder.encode(String.valueOf(mLastTimestamp), "UTF-8"));
									} catch (UnsupportedEncodingException e) {
										// Should not happen..
										e.printStackTrace();
									}

									mUpdating = true;
									((MainActivity) mContext).viewUpdateStatusChanged();

									RESTClient.getInstance().getMethods().getNewsItemsNewApi(Constants.API_KEY, userPreferences.getJWTIfNecessary(), quParams)
											.enqueue(new Callback<List<NewApiNewsItem>>() {
										@Override
										public void onResponse(Call<List<NewApiNewsItem>> call, final Response<List<NewApiNewsItem>> response) {
											// A failed page leaves the rows and mLastTimestamp
											// unchanged and shows no error, so the next load-more
											// sends the same max_timestamp again.
											if (!response.isSuccessful()) {
												mUpdating = false;
												((MainActivity) mContext).viewUpdateStatusChanged();
												return;
											}

											List<NewApiNewsItem> items = response.body();
											if (items != null && items.size() >= 1) {
												// mLastTimestamp moves only when the last item has a
												// timestamp; otherwise the next request reuses the
												// old limit.
												if (items.get(items.size() - 1).getTimestamp() != null) {
													// Find out the last displayed item timestamp
													mLastTimestamp = items.get(items.size() - 1).getTimestamp();
												}

												for (NewApiNewsItem item1 : items) {
													if (item1.getTimestamp() != null) {
														// Add heading
														String h = new TimeStampService().checkIfNeedsHeading(previousHeader, item1.getTimestamp());
														if (!h.equals("")) {
															itemsAdapter.add(new NewsItem(h));
															previousHeader = h;
														}
													}
													// Add ad if necessary
													if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
														// Ads go into itemsAdapter with the news rows.
														itemsAdapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
														mAdCount++;
													}

													// Bottom line
													if (item1.getId() != null) {
														itemsAdapter
																.add(new NewsItem(item1.getId(), item1.getTitle(), item1.getLink(), item1.isCustomItem(), new TimeStampService()
																		.makeInfo(item1.getSource(), item1.getCategory(), item1.getTimestamp(), false), new TimeStampService()
																		.makeStats(item1.getClicks(), item1.getVotes(), item1.isCustomItem()), DFPAdManager.getInstance().shouldPreloadAd(mTitle,
																		mItemCount, mAdCount)));
													}
													// The shared counters keep growing here, so ad
													// placement continues from where the first page
													// stopped.
													mItemCount++;
												}
												mUpdating = false;
											} else {
												mUpdating = false;
											}
											((MainActivity) mContext).viewUpdateStatusChanged();
										}

										@Override
										public void onFailure(Call<List<NewApiNewsItem>> call, Throwable t) {
											mUpdating = false;
											((MainActivity) mContext).viewUpdateStatusChanged();
										}
									});
								}
							}.init(adapter, laststamp, prevHeading, params));
						}

						// The saved position is restored only after every row exists, so a
						// position beyond the first page's rows is not reached.
						if (savedPos > 0) {
							setSelection(savedPos); // Restore the saved list position
							savedPos = 0;
						}

						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
					} else {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						mProgressAdapter.setErrorText("Ei uutisia");
						mThis.setAdapter(mProgressAdapter);
					}
				}

				@Override
				public void onFailure(Call<List<NewApiNewsItem>> call, Throwable t) {
					// A network-level failure shows the generic error text and drops the saved
					// position, like a failing status code.
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
					savedPos = 0;
				}
			});
		}
	}

	/**
	 * Loads a single unpaged list of items marked important. No heading rows are added, and items
	 * with a null or empty title are skipped without advancing mItemCount.
	 */
	private void getHeadlines() {
		if (mLazyLoad) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			mProgressAdapter.setErrorText("Ei internetyhteyttä");
			mThis.setAdapter(mProgressAdapter);

		} else {
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
			// The adapter field is replaced before the request is sent, so getNewsItemAdapter
			// returns this empty adapter while the request is pending or after it fails.
			adapter = new NewsItemAdapter(mContext, newsList);
			LinkedHashMap<String, String> params = userPreferences.getUserParams();
			// Added without URL encoding; "true" needs none.
			params.put("important", "true");
			mUpdating = true;
			((MainActivity) mContext).viewUpdateStatusChanged();

			RESTClient.getInstance().getMethods().getNewsItemsNewApi(Constants.API_KEY, userPreferences.getJWTIfNecessary(), params).enqueue(new Callback<List<NewApiNewsItem>>() {
				@Override
				public void onResponse(Call<List<NewApiNewsItem>> call, Response<List<NewApiNewsItem>> response) {
					if (!response.isSuccessful()) {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + Integer.toString(r.code()) + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						savedPos = 0;
						return;
					}
					List<NewApiNewsItem> items = response.body();
					if (items != null && items.size() >= 1) {
						for (NewApiNewsItem item : items) {
							if (item.getTitle() != null && !item.getTitle().equals("")) {
								// Add ad if necessary
								if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
									adapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
									mAdCount++;
								}

								// Bottom line
								adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService().makeInfo(item.getSource(), item
										.getCategory(), item.getTimestamp(), true), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()), DFPAdManager.getInstance()
										.shouldPreloadAd(mTitle, mItemCount, mAdCount)));
								mItemCount++;
							}
						}

						// Headlines get the click and long-press handlers but no scroll listener,
						// so nothing loads past the first response.
						mThis.setAdapter(adapter);
						mThis.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								NewsItem item = (NewsItem) parent.getItemAtPosition(position);
								if (item == null) {
									return;
								}

								if (item.isHeading() || item.isAd())
									return;

								clickSender.SendClick(item.getId());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								MainActivity m = (MainActivity) mContext;
								m.saveReadItem(item.getId());

								TextView tv = v.findViewById(R.id.item_list_row_title);
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

								if (prefs.getBoolean("pref_open_in_browser", false)) {
									Garrevik.openURL(item.getUrl());
								} else {
									Intent browseIntent = new Intent(mContext, BrowserActivity.class);
									browseIntent.putExtra("url", item.getUrl());
									mContext.startActivity(browseIntent);
								}
							}
						});

						setupItemLongClick(mTitle, RESTClient.getInstance().getMethods());
						if (savedPos > 0) {
							setSelection(savedPos);
							savedPos = 0;
						}

						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
					} else {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						mProgressAdapter.setErrorText("Ei uutisia");
						mThis.setAdapter(mProgressAdapter);
					}
				}

				@Override
				public void onFailure(Call<List<NewApiNewsItem>> call, Throwable t) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
					savedPos = 0;
				}
			});
		}
	}

	/**
	 * Loads most-clicked items as a list of groups, each shown under its own heading row with its
	 * items after it. The heading text is chosen by group index: indices 0 to 5 name windows of 1,
	 * 3, 6, 12, 24 and 48 hours, and every later group gets one shared catch-all heading. With 8
	 * groups, groups 6 and 7 both get that catch-all heading.
	 */
	private void getMostPopular() {
		if (mLazyLoad) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			mProgressAdapter.setErrorText("Ei internetyhteyttä");
			mThis.setAdapter(mProgressAdapter);
		} else {
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
			adapter = new NewsItemAdapter(mContext, newsList);
			LinkedHashMap<String, String> params = userPreferences.getUserParams(true);

			mUpdating = true;
			((MainActivity) mContext).viewUpdateStatusChanged();

			RESTClient.getInstance().getMethods().getMostClickedNewsItem(Constants.API_KEY, userPreferences.getJWTIfNecessary(), params)
					.enqueue(new Callback<List<MostVotedAndClicked>>() {
				@Override
				public void onResponse(Call<List<MostVotedAndClicked>> call, Response<List<MostVotedAndClicked>> response) {
					if (!response.isSuccessful()) {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + r.code() + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						savedPos = 0;
						return;
					}

					List<MostVotedAndClicked> listMostClicked = response.body();
					if (listMostClicked != null && listMostClicked.size() >= 1) {
						int groupIndex = 0;

						// A group heading is added even when none of the group's items has a
						// title, so a heading can appear with no rows under it.
						for (MostVotedAndClicked group : listMostClicked) {
							if (groupIndex == 0) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 1 tunnin ajalta"));
							} else if (groupIndex == 1) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 3 tunnin ajalta"));
							} else if (groupIndex == 2) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 6 tunnin ajalta"));
							} else if (groupIndex == 3) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 12 tunnin ajalta"));
							} else if (groupIndex == 4) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 24 tunnin ajalta"));
							} else if (groupIndex == 5) {
								adapter.add(new NewsItem("10 suosituinta viimeisen 48 tunnin ajalta"));
							} else {
								adapter.add(new NewsItem("10 suosituinta lopuista"));
							}

							// getItems() of each group is iterated directly, so a null item list
							// would throw here.
							List<NewApiNewsItem> items = group.getItems();

							for (NewApiNewsItem item : items) {
								if (item.getTitle() != null && !item.getTitle().equals("")) {
									// Add ad if necessary
									if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
										adapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
										mAdCount++;
									}

									// Bottom line
									adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService().makeInfo(item.getSource(), item
											.getCategory(), item.getTimestamp(), true), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()),
											DFPAdManager.getInstance().shouldPreloadAd(mTitle, mItemCount, mAdCount)));
									mItemCount++;
								}
							}
							groupIndex++;
						}

						mThis.setAdapter(adapter);
						mThis.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								NewsItem item = (NewsItem) parent.getItemAtPosition(position);
								if (item == null) {
									return;
								}

								if (item.isHeading() || item.isAd())
									return;

								clickSender.SendClick(item.getId());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								MainActivity m = (MainActivity) mContext;
								m.saveReadItem(item.getId());

								TextView tv = v.findViewById(R.id.item_list_row_title);
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

								if (prefs.getBoolean("pref_open_in_browser", false)) {
									Garrevik.openURL(item.getUrl());
								} else {
									Intent browseIntent = new Intent(mContext, BrowserActivity.class);
									browseIntent.putExtra("url", item.getUrl());
									mContext.startActivity(browseIntent);
								}
							}
						});

						setupItemLongClick(mTitle, RESTClient.getInstance().getMethods());
						if (savedPos > 0) {
							setSelection(savedPos);
							savedPos = 0;
						}

						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
					} else {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						mProgressAdapter.setErrorText("Ei uutisia");
						mThis.setAdapter(mProgressAdapter);
					}
				}

				@Override
				public void onFailure(Call<List<MostVotedAndClicked>> call, Throwable t) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
					savedPos = 0;
				}
			});
		}
	}

	/**
	 * Same group-and-heading layout as getMostPopular, using the most-voted endpoint and its own
	 * heading texts.
	 */
	private void getMostVoted() {
		if (mLazyLoad) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			mProgressAdapter.setErrorText("Ei internetyhteyttä");
			mThis.setAdapter(mProgressAdapter);
		} else {
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
			adapter = new NewsItemAdapter(mContext, newsList);
			LinkedHashMap<String, String> params = userPreferences.getUserParams(true);
			mUpdating = true;
			((MainActivity) mContext).viewUpdateStatusChanged();

			RESTClient.getInstance().getMethods().getMostVotedNewsItem(Constants.API_KEY, userPreferences.getJWTIfNecessary(), params)
					.enqueue(new Callback<List<MostVotedAndClicked>>() {
				@Override
				public void onResponse(Call<List<MostVotedAndClicked>> call, Response<List<MostVotedAndClicked>> response) {
					if (!response.isSuccessful()) {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + r.code() + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						savedPos = 0;
						return;
					}

					List<MostVotedAndClicked> items = response.body();
					if (items != null && items.size() >= 1) {
						int groupIndex = 0;

						for (MostVotedAndClicked group : items) {
							if (groupIndex == 0) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 1 tunnin ajalta"));
							} else if (groupIndex == 1) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 3 tunnin ajalta"));
							} else if (groupIndex == 2) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 6 tunnin ajalta"));
							} else if (groupIndex == 3) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 12 tunnin ajalta"));
							} else if (groupIndex == 4) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 24 tunnin ajalta"));
							} else if (groupIndex == 5) {
								adapter.add(new NewsItem("10 suositelluinta viimeisen 48 tunnin ajalta"));
							} else {
								adapter.add(new NewsItem("10 suositelluinta lopuista "));
							}

							List<NewApiNewsItem> items2 = group.getItems();

							for (NewApiNewsItem item : items2) {
								if (item.getTitle() != null && !item.getTitle().equals("")) {
									// Add ad if necessary
									if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
										adapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
										mAdCount++;
									}

									// Bottom line
									adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService().makeInfo(item.getSource(), item
											.getCategory(), item.getTimestamp(), true), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()),
											DFPAdManager.getInstance().shouldPreloadAd(mTitle, mItemCount, mAdCount)));
									mItemCount++;
								}
							}
							groupIndex++;
						}

						mThis.setAdapter(adapter);
						mThis.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								NewsItem item = (NewsItem) parent.getItemAtPosition(position);
								if (item == null) {
									return;
								}

								if (item.isHeading() || item.isAd())
									return;

								clickSender.SendClick(item.getId());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								MainActivity m = (MainActivity) mContext;
								m.saveReadItem(item.getId());

								TextView tv = v.findViewById(R.id.item_list_row_title);
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

								if (prefs.getBoolean("pref_open_in_browser", false)) {
									Garrevik.openURL(item.getUrl());
								} else {
									Intent browseIntent = new Intent(mContext, BrowserActivity.class);
									browseIntent.putExtra("url", item.getUrl());
									mContext.startActivity(browseIntent);
								}
							}
						});

						setupItemLongClick(mTitle, RESTClient.getInstance().getMethods());
						if (savedPos > 0) {
							setSelection(savedPos);
							savedPos = 0;
						}

						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
					} else {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						mProgressAdapter.setErrorText("Ei uutisia");
						mThis.setAdapter(mProgressAdapter);
					}
				}

				@Override
				public void onFailure(Call<List<MostVotedAndClicked>> call, Throwable t) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
					savedPos = 0;
				}
			});
		}
	}

	/**
	 * Gets the user's own news list from the server
	 */
	private void getMyList() {
		if (mLazyLoad) {
			return;
		}

		if (!Garrevik.isNetworkAvailable(mContext)) {
			mUpdating = false;
			((MainActivity) mContext).viewUpdateStatusChanged();
			mProgressAdapter.setErrorText(getContext().getString(R.string.common_error_no_internet));
			mThis.setAdapter(mProgressAdapter);
		} else {
			// The resource title, not mTitle, labels the load-more analytics and the long-press
			// actions; ad placement still uses mTitle.
			final String title = getContext().getString(R.string.view_title_my_list);

			final LinkedHashMap<String, String> params = userPreferences.getUserParams();
			mUpdating = true;
			((MainActivity) mContext).viewUpdateStatusChanged();

			RESTClient.getInstance().getMethods().getMyNewsItems(Constants.API_KEY, userPreferences.getJWT(), params).enqueue(new Callback<List<NewApiNewsItem>>() {
				@Override
				public void onResponse(Call<List<NewApiNewsItem>> call, Response<List<NewApiNewsItem>> response) {

					if (!response.isSuccessful()) {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						okhttp3.Response r = response.raw();
						if (r.code() == 500) {
							mProgressAdapter.setErrorText("Palvelinvirhe (500)");
						} else if (r.code() == 412) {
							mProgressAdapter.setErrorText("Sisältö ei ole käytössä mobiilisisällölle. Tarkista asetukset.");
						} else {
							mProgressAdapter.setErrorText("Virhe (" + r.code() + ")");
						}
						mThis.setAdapter(mProgressAdapter);
						savedPos = 0;
						return;
					}
					List<NewApiNewsItem> items = response.body();
					long firststamp = 0;
					long laststamp = 0;

					if (items != null && items.size() >= 1) {
						ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
						adapter = new NewsItemAdapter(mContext, newsList);
						if (items.get(0).getTimestamp() != null) {
							// Find out the first timestamp
							firststamp = items.get(0).getTimestamp();
						}

						// Unlike getNewsItems, this view always pages, so laststamp is always
						// computed.
						if (items.get(items.size() - 1).getTimestamp() != null) {
							// Find out the last displayed item timestamp
							laststamp = items.get(items.size() - 1).getTimestamp();
						}

						// Add heading using the first timestamp
						String firstHeading = new TimeStampService().WhatHeadingShouldBeUsed(firststamp);
						adapter.add(new NewsItem(firstHeading));
						prevHeading = firstHeading;

						for (NewApiNewsItem item : items) {
							// The heading check runs before the title check, so an untitled item
							// can still add a heading row while adding no row of its own.
							if (item.getTimestamp() != null) {
								// Add heading
								String h = new TimeStampService().checkIfNeedsHeading(prevHeading, item.getTimestamp());
								if (!h.equals("")) {
									adapter.add(new NewsItem(h));
									prevHeading = h;
								}
							}

							// Untitled items add no row and do not advance mItemCount.
							if (item.getTitle() != null && !item.getTitle().equals("")) {
								// Add ad if necessary
								if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
									adapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
									mAdCount++;
								}

								// Bottom line
								adapter.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService().makeInfo(item.getSource(), item
										.getCategory(), item.getTimestamp(), true), new TimeStampService().makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()), DFPAdManager.getInstance()
										.shouldPreloadAd(mTitle, mItemCount, mAdCount)));
								mItemCount++;
							}
						}

						mThis.setAdapter(adapter);
						mThis.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								NewsItem item = (NewsItem) parent.getItemAtPosition(position);
								if (item == null) {
									return;
								}

								if (item.isHeading() || item.isAd())
									return;

								clickSender.SendClick(item.getId());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								MainActivity m = (MainActivity) mContext;
								m.saveReadItem(item.getId());

								TextView tv = v.findViewById(R.id.item_list_row_title);
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.readItemTitle));

								if (prefs.getBoolean("pref_open_in_browser", false)) {
									Garrevik.openURL(item.getUrl());
								} else {
									Intent browseIntent = new Intent(mContext, BrowserActivity.class);
									browseIntent.putExtra("url", item.getUrl());
									mContext.startActivity(browseIntent);
								}
							}
						});

						setupItemLongClick(title, RESTClient.getInstance().getMethods());
						mThis.setOnScrollListener(new EndlessScrollListener() {
							NewsItemAdapter itemsAdapter = null;
							long mLastTimestamp = 0;
							String previousHeader = "";
							private LinkedHashMap<String, String> quParams;

							// Same init pattern as in getNewsItems; qParams is the same map as
							// params.
							private EndlessScrollListener init(NewsItemAdapter adapter, long tstamp, String heading, LinkedHashMap<String, String> qParams) {
								itemsAdapter = adapter;
								mLastTimestamp = tstamp;
								previousHeader = heading;
								quParams = qParams;
								return this;
							}

							@Override
							public void onLoadMore(int page, int totalItemsCount) {
								TagManagerUtils.pushLoadMoreEvent(mContext, title);

								// Patch params with old timestamp, for max_timestamp
								try {
									quParams.put("max_timestamp", URLEncoder.encode(String.valueOf(mLastTimestamp), "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									// Should not happen..
									e.printStackTrace();
								}
								mUpdating = true;
								((MainActivity) mContext).viewUpdateStatusChanged();

								// params is the same map as quParams, so the max_timestamp written
								// above reaches this request.
								RESTClient.getInstance().getMethods().getMyNewsItems(Constants.API_KEY, userPreferences.getJWT(), params)
										.enqueue(new Callback<List<NewApiNewsItem>>() {
									@Override
									public void onResponse(Call<List<NewApiNewsItem>> call, final Response<List<NewApiNewsItem>> response) {
										if (!response.isSuccessful()) {
											mUpdating = false;
											((MainActivity) mContext).viewUpdateStatusChanged();
											return;
										}
										List<NewApiNewsItem> items = response.body();
										if (items != null && items.size() >= 1) {
											if (items.get(items.size() - 1).getTimestamp() != null) {
												// Find out the last displayed item timestamp
												mLastTimestamp = items.get(items.size() - 1).getTimestamp();
											}

											for (NewApiNewsItem item : items) {
												if (item.getTimestamp() != null) {
													// Add heading
													String h = new TimeStampService().checkIfNeedsHeading(previousHeader, item.getTimestamp());
													if (!h.equals("")) {
														itemsAdapter.add(new NewsItem(h));
														previousHeader = h;
													}
												}

												if (item.getTitle() != null && !item.getTitle().equals("")) {
													// Add ad if necessary
													if (DFPAdManager.getInstance().shouldPlaceAd(mTitle, mItemCount)) {
														itemsAdapter.add(new NewsItem(mAdCount, mIABCodeString, mTitle));
														mAdCount++;
													}

													// Bottom line
													itemsAdapter
															.add(new NewsItem(item.getId(), item.getTitle(), item.getLink(), item.isCustomItem(), new TimeStampService()
																	.makeInfo(item.getSource(), item.getCategory(), item.getTimestamp(), false), new TimeStampService()
																	.makeStats(item.getClicks(), item.getVotes(), item.isCustomItem()), DFPAdManager.getInstance().shouldPreloadAd(mTitle,
																	mItemCount, mAdCount)));
													mItemCount++;
												}
											}
											mUpdating = false;
										} else {
											mUpdating = false;
										}
										((MainActivity) mContext).viewUpdateStatusChanged();
									}

									@Override
									public void onFailure(Call<List<NewApiNewsItem>> call, Throwable t) {
										mUpdating = false;
										((MainActivity) mContext).viewUpdateStatusChanged();
									}
								});
							}
						}.init(adapter, laststamp, prevHeading, params));

						// Restored only after the first page's rows are installed, as in
						// getNewsItems.
						if (savedPos > 0) {
							setSelection(savedPos); // Restore the saved list position
							savedPos = 0;
						}

						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
					} else {
						mUpdating = false;
						((MainActivity) mContext).viewUpdateStatusChanged();
						mProgressAdapter.setErrorText("Ei uutisia");
						mThis.setAdapter(mProgressAdapter);
					}
				}

				@Override
				public void onFailure(Call<List<NewApiNewsItem>> call, Throwable t) {
					mUpdating = false;
					((MainActivity) mContext).viewUpdateStatusChanged();
					mProgressAdapter.setErrorText("Virhe");
					mThis.setAdapter(mProgressAdapter);
					savedPos = 0;
				}
			});
		}
	}

	/**
	 * Installs the long-press menu for article rows. category labels the analytics event and is
	 * passed to MainActivity.updateReadingList.
	 */
	private void setupItemLongClick(final String category, final iApiMethods methods) {
		mThis.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismiss any old ones
				if (mAlertDialog != null) {
					// Only one menu stays open: any earlier dialog from this view is dismissed
					// first.
					mAlertDialog.dismiss();
				}

				final NewsItem item = (NewsItem) parent.getItemAtPosition(position);
				// Returning true consumes the long press even on heading and ad rows, so they get
				// no menu.
				if (item == null || item.isHeading() || item.isAd()) {
					return true;
				}

				// getContext() is the same context as mContext and must also be a MainActivity.
				final MainActivity mainActivity = (MainActivity) getContext();
				final UserPreferences userP = new UserPreferences();

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Valintasi");

				// Six fixed rows, and a row's index is the which value in the click handler: 0
				// toggles the reading list, 1 and 2 vote, and 3 to 5 report the item.
				final android.widget.ListAdapter adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1) {
					private final String[] items = new String[] { "Lisää lukulistalle", "Suosittelen", "En suosittele", "Linkki ei toimi", "Mainos", "Maksumuuri" };

					@Override
					public int getCount() {
						return items.length;
					}

					@Override
					public String getItem(int position) {
						return items[position];
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView textView = view.findViewById(android.R.id.text1);
						// Rows may be recycled through convertView, so the enabled state is reset
						// first; otherwise a row disabled for one item could stay disabled for
						// another.
						textView.setEnabled(true);

						if (position == 0) {
							// The first row's label is decided per item when the row is drawn,
							// showing the remove label when the item is already on the reading
							// list.
							boolean isInReadingList = ((MainActivity) getContext()).checkIfItemIsInReadingList(item.getId());
							if (isInReadingList) {
								textView.setText("Poista lukulistalta");
							} else {
								textView.setText(getItem(position));
							}
						}

						// Disabled rows mirror what MainActivity has recorded. Both vote rows
						// share one record, so after either vote both are disabled.
						if ((position == 1 || position == 2) && mainActivity.hasVotedItem(item.getId())) {
							textView.setEnabled(false);
						} else if (position == 3 && mainActivity.hasReportedBrokenLinkItem(item.getId())) {
							textView.setEnabled(false);
						} else if (position == 4 && mainActivity.hasReportedSpamItem(item.getId())) {
							textView.setEnabled(false);
						} else if (position == 5 && mainActivity.hasReportedPaywallItem(item.getId())) {
							textView.setEnabled(false);
						}

						// Custom items can only be added to or removed from the reading list, so
						// every other row is disabled for them.
						if (position != 0) {
							if (item.isCustomItem()) {
								textView.setEnabled(false);
							}
						}

						return view;
					}
				};

				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The handler rereads the reading-list state instead of trusting the
						// label, so it acts on the current state.
						if (which == 0) {
							boolean isInReadingList = mainActivity.checkIfItemIsInReadingList(item.getId());
							if (isInReadingList) {
								// Remove from reading list
								mainActivity.removeItemFromReadingList(item.getId());
								mainActivity.updateReadingList(category);
							} else {
								// Add to reading list
								if (mainActivity.addItemToReadingList(new NewsItem(item.getId(), item.getTitle(), item.getUrl(), item.isCustomItem(), item.getInfo(), item.getStats(),
										-1))) {
									TagManagerUtils.pushAddToReadingListEvent(mContext, category);
									mainActivity.updateReadingList(category);
									Toast.makeText(getContext(), item.getTitle() + " lisätty omalle lukulistalle!", Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

							// The rows are only disabled for custom items, not blocked, so this
							// return keeps a tap on them from sending a vote or report.
							if (item.isCustomItem()) {
								// Custom items cannot be voted or reported
								return;
							}

							// Each action is recorded in MainActivity before the request is sent,
							// so it stays recorded even if the request fails. For example, which 2
							// on an item with no vote sends vote=-1 and marks it voted; a second
							// tap on either vote row then adds nothing.
							if (which == 1 && !mainActivity.hasVotedItem(item.getId())) {
								params.put("vote", "1");
								mainActivity.saveVotedItem(item.getId());
							} else if (which == 2 && !mainActivity.hasVotedItem(item.getId())) {
								params.put("vote", "-1");
								mainActivity.saveVotedItem(item.getId());
							} else if (which == 3 && !mainActivity.hasReportedBrokenLinkItem(item.getId())) {
								params.put("vote", "-1");
								params.put("special", "not_working");
								mainActivity.saveReportedBrokenLinkItem(item.getId());
							} else if (which == 4 && !mainActivity.hasReportedSpamItem(item.getId())) {
								params.put("vote", "-1");
								params.put("special", "spam");
								mainActivity.saveReportedSpamItem(item.getId());
							} else if (which == 5 && !mainActivity.hasReportedPaywallItem(item.getId())) {
								params.put("vote", "-1");
								params.put("special", "paywall");
								mainActivity.saveReportedPaywallItem(item.getId());
							}

							// When the chosen action was already recorded, no entry was added and
							// nothing is sent.
							if (params.size() == 0) {
								return;
							}

							// The UUID from UserPreferences is sent as client_token with every
							// vote or report.
							params.put("client_token", userP.getUUID());

							methods.voteNewApi(Constants.API_KEY, params, item.getId()).enqueue(new Callback<Object>() {
								@Override
								public void onResponse(Call<Object> call, Response<Object> response) {
									// A failing status shows the failure toast and logs the status
									// code; a network failure below shows the same toast and logs
									// the exception message.
									if (!response.isSuccessful()) {
										Toast.makeText(mContext, mContext.getString(R.string.vote_toast_failure), Toast.LENGTH_SHORT).show();
										Timber.d("*** voteNewApi failed: %s /error: %d", item.getId(), response.raw().code());
									} else {
										Toast.makeText(mContext, mContext.getString(R.string.vote_toast_success), Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(Call<Object> call, Throwable t) {
									Toast.makeText(mContext, mContext.getString(R.string.vote_toast_failure), Toast.LENGTH_SHORT).show();
									Timber.d("*** voteNewApi failed: %s /error: %s", item.getId(), t.getLocalizedMessage());
								}
							});
						}
					}
				});

				// Kept so the next long press can dismiss this dialog.
				mAlertDialog = builder.create();
				mAlertDialog.show();
				return true;
			}
		});
	}
}
