/*
 * Drives the home-screen widget under Robolectric as a launcher would. A widget is placed in a
 * host view, and its configure activity picks a list from a spinner. The list's RemoteViewsFactory
 * is then bound and loaded by hand, so the header, rows and clicks can be read back. Each test
 * starts the news server on one fixed port and stops it afterwards. PartialUpdates keeps partial
 * updates on the widget's view, and rebuild recreates that view from the last views given.
 */
package com.garrevik.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.garrevik.android.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrevik.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import servers.news.NewsApiServer;

/** The home-screen widget under Robolectric's AppWidgetManager, against the news stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {

    /** Robolectric drops partial updates; a launcher applies them to the widget's view and keeps the views it had. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplies the partial views onto the view Robolectric keeps for this widget, so the
         * change shows through getViewFor and widget(id).
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        // The port is fixed, so each server must be stopped, as stopServer does, before the next
        // test starts one.
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        news.stop();
    }

    /** A placed widget; its view sits in a host view as on a launcher, where the list takes its remote adapter. */
    private int placeWidget() {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        new AppWidgetHostView(app).addView(widget(id));
        return id;
    }

    /**
     * The view is looked up on every call because rebuild replaces it, so a view kept across a
     * rebuild would be stale.
     */
    private View widget(int id) {
        return shadowOf(manager).getViewFor(id);
    }

    /** The launcher builds the widget anew from the views it was last given, as after a rotation or its restart. */
    private void rebuild(int id) {
        // The reconstructed view has no parent, so it is put in a new host view as placeWidget
        // does.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        new AppWidgetHostView(app).addView(widget(id));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The launcher's part, which Robolectric lacks: binds the list's RemoteViewsService and has its factory load. */
    private RemoteViewsFactory loadList(int id) {
        ListView list = widget(id).findViewById(R.id.widget_items);
        // The factory is made from the intent the widget's list adapter was given, so it gets what
        // a launcher's bind would pass.
        Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(service);
        // onCreate runs before onDataSetChanged, the order a host uses. Idling the main looper
        // then runs anything the load posted, such as the widget updates the caller asserts on.
        factory.onCreate();
        factory.onDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        return factory;
    }

    /** A list row as the host gets it through RemoteViewsService, which marks it a collection item. */
    private View row(int id, RemoteViewsFactory factory, int position) {
        RemoteViews rv = factory.getViewAt(position);
        // Without this flag the row is applied as a standalone view rather than a collection item,
        // and its click handling would not match a launcher's list.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app, widget(id).findViewById(R.id.widget_items));
    }

    /** The rows in the widget's list, as the launcher shows them. */
    private ListView showRows(int id, RemoteViewsFactory factory) {
        ListView list = widget(id).findViewById(R.id.widget_items);
        // A plain adapter over the factory replaces the remote adapter so the ListView builds real
        // rows. getItem stays null because only views and ids are used.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return row(id, factory, position);
            }
        });
        // A ListView only makes child views when laid out, and the fixed 480 by 800 pixel box
        // gives the rows that getChildAt reaches in the tap test.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> titles(int id, RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Every row is built through row, so the titles come from the same RemoteViews a
            // launcher would show, in factory order.
            titles.add(text(row(id, factory, i), R.id.item_list_row_title));
        }
        return titles;
    }

    private Activity openConfigure(int id) throws Exception {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup takes the activity through create, start and resume. The wait ends once the update
        // button is enabled, which the tests treat as the spinner being ready.
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.widget_update).isEnabled());
        return activity;
    }

    private void choose(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.widget_tags)).setSelection(position);
        // Idling after the selection lets the spinner's listener run before the save click. Idling
        // after the click lets the resulting widget update land.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.widget_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingAWidgetOffersNewPopularAndTheCategoriesAndSavingShowsThatList() throws Exception {
        int id = placeWidget();
        Activity configure = openConfigure(id);
        Spinner spinner = configure.findViewById(R.id.widget_tags);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            offered.add(spinner.getItemAtPosition(i).toString());
        }
        // Entries prefixed with two tabs are subcategories, listed right after their parent. The
        // first two entries are fixed choices that come before the categories.
        assertEquals(Arrays.asList("Uusimmat", "Suosituimmat", "Kotimaa", "\t\tPolitiikka", "Ulkomaat", "Talous",
                "Urheilu", "\t\tJääkiekko", "\t\tJalkapallo", "Teknologia", "Viihde"), offered);

        // Position 7 is the tab-indented entry right after Urheilu. The loaded title later shows
        // that same name without tabs.
        choose(configure, 7);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        // Until the factory loads, the title holds the text the save put there, and loading
        // replaces it with the list's name.
        assertEquals("Lataa\u2026", text(widget(id), R.id.widget_title));

        RemoteViewsFactory factory = loadList(id);
        assertEquals("Jääkiekko", text(widget(id), R.id.widget_title));
        assertEquals(Arrays.asList("Leijonat voitti Ruotsin jatkoajalla", "Leijonien kokoonpanoon kaksi muutosta",
                "Leijonien maalivahti loukkaantui"), titles(id, factory));
    }

    @Test
    public void listComesFromTheServerAndOfflineShowsNoContent() throws Exception {
        int id = placeWidget();
        // The update broadcast goes straight to the provider with this widget's id, as the system
        // sends it for a new widget, and the idle runs its handling.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();

        // Unconfigured: the newest items, with source, category and time, clicks and votes.
        RemoteViewsFactory factory = loadList(id);
        assertEquals("Uusimmat", text(widget(id), R.id.widget_title));
        assertEquals(20, factory.getCount());
        View first = row(id, factory, 0);
        assertEquals("Puolueet julkaisivat vaaliohjelmansa", text(first, R.id.item_list_row_title));
        assertTrue(text(first, R.id.item_list_row_info), text(first, R.id.item_list_row_info).contains("(Politiikka)"));
        assertTrue(text(first, R.id.item_list_row_stats), text(first, R.id.item_list_row_stats).startsWith("40"));

        // Popular: the most clicked of the third time window the server sends (3 to 6 hours old).
        WidgetProvider.setContentId(app, id, app.getString(R.string.category_name_popular));
        // A fresh factory is loaded after the content id changes, and it reflects the newly saved
        // choice.
        assertEquals(Arrays.asList("Päivän horoskooppi: rakkautta ilmassa", "Leijonien kokoonpanoon kaksi muutosta",
                "Uusi puhelin kestää pudotuksen vedenpinnalle", "Naapurimaa rakentaa uuden voimalan"),
                titles(id, loadList(id)));

        news.stop();
        // Both the server and the active network go away, so the load sees no connection rather
        // than only a failed request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        factory = loadList(id);
        assertEquals(0, factory.getCount());
        assertEquals(":(", text(widget(id), R.id.widget_title));
        assertEquals(View.GONE, widget(id).findViewById(R.id.widget_items).getVisibility());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_error).getVisibility());
        assertEquals("Ei internetyhteytt\u00e4.", text(widget(id), R.id.widget_error_text));
        // After a rebuild from the last views, refresh and settings still have click handlers, so
        // the offline state leaves a way to retry or reconfigure.
        rebuild(id);
        assertTrue(widget(id).findViewById(R.id.widget_refresh).hasOnClickListeners());
        assertTrue(widget(id).findViewById(R.id.widget_settings).hasOnClickListeners());
    }

    @Test
    public void refreshReloadsAndTappingAnItemOpensTheArticle() throws Exception {
        int id = placeWidget();
        choose(openConfigure(id), 0);
        loadList(id);
        assertEquals("Uusimmat", text(widget(id), R.id.widget_title));
        // The title tap is only run through the looper, and nothing about it is asserted before
        // the rebuild.
        widget(id).findViewById(R.id.widget_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        rebuild(id);
        // A refresh click on the rebuilt view puts back the title seen right after saving, until
        // the next load sets the list name again.
        widget(id).findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lataa\u2026", text(widget(id), R.id.widget_title));
        RemoteViewsFactory factory = loadList(id);
        assertEquals("Uusimmat", text(widget(id), R.id.widget_title));

        ListView list = showRows(id, factory);
        // Row 1 is the second newest item. Tapping its title must start a VIEW intent for that
        // article, with a Referer in the browser headers extra.
        list.getChildAt(1).findViewById(R.id.item_list_row_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://uutiset.example/jaakiekko/leijonat-ruotsi", opened.getDataString());
        assertEquals("https://www.garrevik.com/", opened.getBundleExtra("com.android.browser.headers").getString("Referer"));
    }

    @Test
    public void reopeningTheSettingsShowsTheSavedChoice() throws Exception {
        int id = placeWidget();
        choose(openConfigure(id), 1);

        Activity again = openConfigure(id);
        // Position 1 was saved on the first visit, so the reopened spinner starts there.
        assertEquals(1, ((Spinner) again.findViewById(R.id.widget_tags)).getSelectedItemPosition());
        again.findViewById(R.id.widget_update).performClick();
        // The content id is read right after the click with no looper idle, so the save must
        // complete within the click itself.
        assertEquals(app.getString(R.string.category_name_popular), WidgetProvider.getContentId(app, id));
    }
}
