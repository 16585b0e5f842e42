/*
 * Drives each home-screen widget instance: builds its RemoteViews, routes click and status
 * broadcasts, and keeps per-widget settings in the default SharedPreferences under keys built from
 * the widget id. updateAppWidget wires the logo, title, refresh, settings and list-item clicks to
 * PendingIntents, attaches the list adapter served by WidgetService and shows a loading title.
 * onReceive narrows each broadcast to one or more widget ids and hands each to onReceiveInternal,
 * which dispatches on the action: scroll to top, rebuild, show the list or the error view, open an
 * item in a browser, or drop the stored settings on deletion. WidgetConfigureActivity reads and
 * writes the same keys through the static accessors.
 */
package com.garrevik.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garrevik.android.Garrevik;
import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;

import timber.log.Timber;

// Feature: Get News
// =================
//      Android Widget Provider
public class WidgetProvider extends AppWidgetProvider
{
	public static final String ACTION_OPEN_ITEM = "com.garrevik.android.widget.ACTION_OPEN_ITEM";
    /**
     * Used as the extra key holding the item URL that is read when ACTION_OPEN_ITEM arrives.
     */
    public static final String ACTION_OPEN_ITEM_URL = "com.garrevik.android.widget.ACTION_OPEN_ITEM_URL";
    public static final String ACTION_WIDGET_CONFIGURED = "com.garrevik.android.widget.ACTION_WIDGET_CONFIGURED";

    /**
     * Not sent from this class; on receipt, onReceiveInternal switches the widget between its list
     * and its error view.
     */
    public static final String ACTION_CONTENT_UPDATED = "com.garrevik.android.widget.ACTION_CONTENT_UPDATED";
    public static final String ACTION_CONTENT_FAILED = "com.garrevik.android.widget.ACTION_CONTENT_FAILED";
    private static final String TITLE_CLICK = "com.garrevik.android.widget.TITLE_CLICK";
    private static final String REFRESH_CLICK = "com.garrevik.android.widget.REFRESH_CLICK";

    /**
     * Title returned by getContentName when no name has been stored for a widget.
     */
    private static final String PREFERENCE_WIDGET_CONTENT_NAME_DEFAULT = "Uusimmat";
    /**
     * Returned by getContentId when no id has been stored; it is lower case, like the ids
     * setContentId stores.
     */
    private static final String PREFERENCE_WIDGET_CONTENT_ID_DEFAULT = "uusimmat";

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int i = 0; i < appWidgetIds.length; i++) {
            final int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("*** Widget: onReceive");
		// The base class dispatches the standard widget broadcasts first; those broadcasts also
		// reach the per-id loop below, which is where ACTION_APPWIDGET_DELETED removes the stored
		// settings.
		super.onReceive(context, intent);

        // Pay attention to a couple of IDs here. Create an array of the IDs we're getting from the
        // intent's extras and then soldier on with our business.
        Bundle extras = intent.getExtras();
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        int[] appWidgetIds = null;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }

        // For example, extras carrying EXTRA_APPWIDGET_ID 7 and EXTRA_APPWIDGET_IDS [7, 8] handle
        // only widget 7, while a broadcast without extras handles no widget at all.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A single widget ID takes precedence over the ID array
            appWidgetIds = new int[] { appWidgetId };
        }

        // Loop through each ID we're actually receiving from the intent
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                onReceiveInternal(context, intent, id);
            }
        }
	}

	// ====================================================================
	//
	// WIDGET PREFERENCE MANAGER
	//
	// ====================================================================

	public String getContentName(Context context, int appWidgetId) {
		// For widget 12 the key is "pref_12_content_name"; a missing key gives the default name.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_"+appWidgetId+"_content_name", PREFERENCE_WIDGET_CONTENT_NAME_DEFAULT);
	}
	
	public static void setContentName(Context context, int appWidgetId, String contentName) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("pref_"+appWidgetId+"_content_name", contentName);
		// commit writes synchronously, so the value is stored before this method returns.
		edit.commit();
	}
	
	/**
	 * Called only when ACTION_APPWIDGET_DELETED arrives for this widget id.
	 */
	private void deleteContentName(Context context, int appWidgetId) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove("pref_"+appWidgetId+"_content_name");
		edit.commit();
	}

	public static String getContentId(Context context, int appWidgetId) {
     	return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_"+appWidgetId+"_content_id", PREFERENCE_WIDGET_CONTENT_ID_DEFAULT);
	}
	
	private void deleteContentId(Context context, int appWidgetId) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove("pref_"+appWidgetId+"_content_id");
		edit.commit();
	}

	/**
	 * A non-null id is stored lower-cased, so "POPULAR" is stored as "popular" while numeric
	 * category ids are unchanged; WidgetConfigureActivity relies on this when it compares the
	 * stored id with its fixed entries.
	 */
	public static void setContentId(Context context, int appWidgetId, String contentId) {
     	String lookupId = contentId;
     	if(lookupId != null) {
     		lookupId = contentId.toLowerCase();
     	}
     	
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("pref_"+appWidgetId+"_content_id", lookupId);
     	edit.commit();
	}
	
	// ====================================================================
	//
	// WIDGET LIFECYCLE - INTERNAL
	//
	// ====================================================================
  
	private void onReceiveInternal(Context context, Intent intent, int appWidgetId) {
		Timber.d("*** Widget: onReceiveInternal");
    	// Each action below works on the single widget id passed in from onReceive.
    	final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	
    	String action = intent.getAction();
		if(action.equals(TITLE_CLICK)) { 
			Timber.d("*** Widget: onReceiveInternal: TITLE_CLICK");
			// Return to top
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
	        // Partial RemoteViews with only a scroll change, merged into the widget's views.
	        views.setScrollPosition(R.id.widget_items, 0);
	        // A partial update changes only the scroll position and keeps the click wiring set up
	        // by updateAppWidget.
	        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
		} else if(action.equals(REFRESH_CLICK)) {
			// Refresh
			Timber.d("*** Widget: onReceiveInternal: REFRESH_CLICK");
            // A full rebuild also calls notifyAppWidgetViewDataChanged, so the list reloads its
            // items.
            updateAppWidget(context, appWidgetManager, appWidgetId);
		} else if(action.equals(ACTION_WIDGET_CONFIGURED)) {
			// Updated from configure activity and refresh
            Timber.d("*** Widget: onReceiveInternal: ACTION_WIDGET_CONFIGURED");
			Toast.makeText(context, "Asetukset on p\u00e4ivitetty", Toast.LENGTH_SHORT).show();
            // The toast is shown before the rebuild, which reads the name and id just stored by
            // the configure activity.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        } else if(ACTION_CONTENT_UPDATED.equals(intent.getAction())) {
            // Title name
            Timber.d("*** Widget: onReceiveInternal: ACTION_CONTENT_UPDATED");
            // Replaces the loading title set by updateAppWidget with the stored name and swaps the
            // error view for the list.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
            views.setTextViewText(R.id.widget_title, getContentName(context, appWidgetId));

            // Main view & Error view
            views.setViewVisibility(R.id.widget_error, View.GONE);
            views.setViewVisibility(R.id.widget_items, View.VISIBLE);
    		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        } else if(ACTION_CONTENT_FAILED.equals(intent.getAction())) {
            Timber.d("*** Widget: onReceiveInternal: ACTION_CONTENT_FAILED");
            // Inform the user that an error has occurred, show the error view.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
            // The title is replaced with a fixed marker while the error view is shown instead of
            // the list.
            views.setTextViewText(R.id.widget_title, ":(");

            // Main view
            views.setViewVisibility(R.id.widget_items, View.GONE);

            // Error view data
            views.setViewVisibility(R.id.widget_error, View.VISIBLE);
            // One message is shown when the network check reports a connection and the other when
            // it does not.
            if(Garrevik.isNetworkAvailable(context)) {
                views.setTextViewText(R.id.widget_error_text, "Palvelimen kanssa viestitt\u00e4ess\u00e4 tapahtui virhe.");
            } else {
                views.setTextViewText(R.id.widget_error_text, "Ei internetyhteytt\u00e4.");
            }

            // Update
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
		} else if(ACTION_OPEN_ITEM.equals(intent.getAction())) {
	        // Clicked item in list: open item URL in the browser
            Timber.d("*** Widget: onReceiveInternal: ACTION_OPEN_ITEM");
	        // The URL comes from the extra merged in by the clicked item; any scheme other than
	        // http or https is dropped before an activity starts.
	        Uri itemUri = Uri.parse(intent.getExtras().getString(ACTION_OPEN_ITEM_URL));
	        if (!isWebUri(itemUri)) {
	            Timber.d("*** Widget: onReceiveInternal: ACTION_OPEN_ITEM: unsupported URL");
	            return;
	        }
	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, itemUri);
	        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	        // NEW_TASK is required because the activity is started from a receiver context, not
	        // from an activity.
	        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // Referer header
            Bundle headers = new Bundle();
            headers.putString("Referer", "https://www.garrevik.com/");
            // The headers travel as an extra bundle, so they apply only in a browser that reads
            // this extra key.
            browserIntent.putExtra("com.android.browser.headers", headers);
	        context.startActivity(browserIntent);

        } else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            Timber.d("*** Widget: onReceiveInternal: ACTION_APPWIDGET_DELETED");
            // On deletion delete saved content name and id from SharedPreferences
			deleteContentName(context, appWidgetId);
        	// With both keys removed, any later read for this id falls back to the defaults.
        	deleteContentId(context, appWidgetId);
		}
	}
	
	private static boolean isWebUri(Uri uri) {
		// A URI with no scheme yields null here, which matches neither comparison and so returns
		// false.
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Package-private so onUpdate and the refresh and configured actions can share it; it replaces
	 * the widget's whole view tree, unlike the partial updates in onReceiveInternal.
	 */
	void updateAppWidget(Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
		Timber.d("*** Widget: updateAppWidget");
		
		// Build the widget update
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Background image
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dark_theme", true);
        if(dark) {
            // setInt calls setBackgroundResource on the image view with the theme color resource.
            views.setInt(R.id.widget_backgroundimage, "setBackgroundResource", android.R.color.background_dark);
        } else {
            views.setInt(R.id.widget_backgroundimage, "setBackgroundResource", android.R.color.background_light);
        }

        // LOGO
        Intent garrevikIntent = new Intent(context, MainActivity.class);
        // Using the widget id as request code keeps each widget's PendingIntents separate.
        PendingIntent garrevikPendingIntent = PendingIntent.getActivity(context, appWidgetId, garrevikIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_garrevik, garrevikPendingIntent);

		// TITLE
        // Register an onClickListener on title (scrolls to top through broadcast)
        Intent titleIntent = new Intent(context, WidgetProvider.class);
        titleIntent.setAction(TITLE_CLICK);
        titleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intents that differ only in extras match one another, so without the per-widget request
        // code FLAG_UPDATE_CURRENT would overwrite another widget's id extra.
        PendingIntent titlePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_title, titlePendingIntent);

		// REFRESH
		// Register an onClickListener
		Intent refreshIntent = new Intent(context, WidgetProvider.class);
    	refreshIntent.setAction(REFRESH_CLICK);
    	refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);
	    
        // SETTINGS
        // Clicking on settings opens the configuration from where user can change the content
	    Intent configureIntent = new Intent(context, WidgetConfigureActivity.class);
	    configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setOnClickPendingIntent(R.id.widget_settings, settingsPendingIntent);

        // Set the list adapter via RemoteViewsService
        final Intent serviceIntent = new Intent(context, WidgetService.class);
        // The per-widget data URI makes each widget's service intent distinct, so the widgets do
        // not share one list adapter.
        serviceIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        views.setRemoteAdapter(R.id.widget_items, serviceIntent);
        // Forces the list to fetch its items again even when the adapter intent is unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_items);

        // Here we setup the a pending intent template. Individuals items of a collection
        // cannot setup their own pending intents, instead, the collection as a whole can
        // setup a pending intent template, and the individual items can set a fillInIntent
        // to create unique before on an item to item basis.
        final Intent openIntent = new Intent(context, WidgetProvider.class);
        openIntent.setAction(ACTION_OPEN_ITEM);
        // Each item's fill-in intent merges its extras into this template; onReceive passes
        // ACTION_OPEN_ITEM on only when those merged extras carry a widget id, because the
        // template itself has none.
        final PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_items, openPendingIntent);

        // Loading title
        views.setTextViewText(R.id.widget_title, "Lataa\u2026");

        // The title stays in its loading state until ACTION_CONTENT_UPDATED or
        // ACTION_CONTENT_FAILED replaces it.
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
