/*
 * Robolectric tests check the ad rows of MainActivity's news tabs and their banner views, with the
 * banner classes shadowed. ShadowAd either lets loadAd run as normal or, while noFill is set,
 * reports a failed fill to the ad's listener; ShadowBanner records the lifecycle calls the
 * activity makes on each banner. Before every test a news server starts, noFill is cleared, and
 * preferences mark the tutorial done and store a single category tab. open() builds the activity
 * once per test, selects a tab by its title and waits for its list; adPositions and adRow turn
 * that list into ad positions and row views. One test also feeds a local tracker server and IAB
 * consent preferences so that banners get targeting keywords.
 */
package com.garrevik.android.ad;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.ResultCode;
import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.adapter.NewsItemAdapter;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.alma.AlmaDMP;
import com.garrevik.android.alma.IAB;
import com.garrevik.android.view.NewsItemView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.news.NewsApiServer;
import servers.welredor.WelredorServer;

/** Ad rows of the news tabs (placement policy of res/values/config.xml) and their banners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NewsListAdsTest.ShadowBanner.class, NewsListAdsTest.ShadowAd.class},
        instrumentedPackages = "com.appnexus.opensdk")
public class NewsListAdsTest {

    /** Sees what the activity tells its banners. */
    @Implements(BannerAdView.class)
    public static class ShadowBanner extends ShadowAd {
        /**
         * One list per banner shadow instance, in call order, so a test can compare the exact
         * sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation protected void activityOnPause() { calls.add("pause"); }
        @Implementation protected void activityOnResume() { calls.add("resume"); }
        @Implementation protected void activityOnDestroy() { calls.add("destroy"); }
    }

    /** Lets the stand-in answer, or answers "no fill" while noFill is set. */
    @Implements(AdView.class)
    public static class ShadowAd extends ShadowViewGroup {
        /**
         * Static, so it applies to every ad view and outlives a test; start() clears it each time.
         */
        static boolean noFill;
        @RealObject AdView real;

        @Implementation
        protected boolean loadAd() {
            // @Direct on the reflector calls AdView's own loadAd and skips this shadow, which
            // would otherwise call itself again.
            if (!noFill)
                return reflector(Real.class, real).loadAd();
            // The listener is read from the private adListener field and told right away that the
            // request could not be filled; returning true reports the load as started.
            ReflectionHelpers.<AdListener>getField(real, "adListener").onAdRequestFailed(real, new ResultCode(ResultCode.UNABLE_TO_FILL, "No fill"));
            return true;
        }

        @ForType(AdView.class)
        interface Real {
            @Direct boolean loadAd();
        }
    }

    private NewsApiServer news;
    // JUnit makes a new instance for each test, so this starts null and open() builds the activity
    // only on its first call.
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        ShadowAd.noFill = false;
        // One stored category, id 4 named Urheilu, gives the main screen an Urheilu tab, which the
        // placement test expects to have no ads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_has_tutorial_done", true)
                .putString("mCategoryTabs", "[{\"id\":4,\"name\":\"urheilu\",\"properName\":\"Urheilu\"}]").commit();
    }

    @After
    public void stop() {
        news.stop();
    }

    /** Opens the tab and waits for its list. */
    private NewsItemAdapter open(String title) throws Exception {
        if (controller == null)
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.main_viewpager);
        ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++)
            if (title.equals(pages.getPageTitle(i))) pager.setCurrentItem(i);
        // The page is cast to NewsItemView, so opening a tab that is not a news list fails here.
        NewsItemView tab = (NewsItemView) pages.getView(pager.getCurrentItem());
        // The tab makes its adapter before it asks the server, and fills it with the answer.
        waitFor(() -> tab.getNewsItemAdapter() != null && tab.getNewsItemAdapter().getCount() > 0);
        return tab.getNewsItemAdapter();
    }

    /** The news rows before each ad row. */
    private static List<Integer> adPositions(NewsItemAdapter list) {
        // Headings are not counted as news rows. With a policy of 5:10, five news rows come before
        // the first ad, so it records 5, then 15, 25 and 35.
        List<Integer> positions = new ArrayList<>();
        int newsRows = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i).isAd()) positions.add(newsRows);
            else if (!list.getItem(i).isHeading()) newsRows++;
        }
        return positions;
    }

    /** The ad row of slot adIndex as the list shows it. */
    private static ViewGroup adRow(NewsItemAdapter list, int adIndex) {
        // Building the row through getView with no view to reuse runs the adapter's full binding,
        // including creating the banner.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItem(i).isAd() && list.getItem(i).getAdIndex() == adIndex)
                return (ViewGroup) list.getView(i, null, null);
        throw new AssertionError("no ad row " + adIndex);
    }

    private static BannerAdView banner(ViewGroup row) {
        // The banner is taken as the first child of ad_view_layout.
        return (BannerAdView) ((ViewGroup) row.findViewById(R.id.ad_view_layout)).getChildAt(0);
    }

    private static int measuredHeight(View row) {
        // An exact width of 1080 px with an unspecified height makes the row report its natural
        // height in pixels.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return row.getMeasuredHeight();
    }

    @Test
    public void placedTabShowsAdRowsAtItsPositionsAndRepeatsOthersNone() throws Exception {
        // Suosituimmat=5:10
        assertEquals(Arrays.asList(5, 15, 25, 35), adPositions(open("Suosituimmat")));
        // The Urheilu list has more than six rows, so its lack of ads does not come from a list
        // too short to reach a position.
        assertTrue(open("Urheilu").getCount() > 6);
        assertEquals(Arrays.asList(), adPositions(open("Urheilu")));
    }

    @Test
    public void bannerCarriesPageAndWelredorKeywordsSizesToTheCreativeAndAFailedOneIsLeftOut() throws Exception {
        WelredorServer welredor = new WelredorServer();
        // A local tracker server on port 8091, stopped in the finally block.
        welredor.start(8091);
        // IAB keeps the preferences of the first application of this JVM.
        SharedPreferences consent = ReflectionHelpers.getStaticField(IAB.class, "sp");
        try {
            // The advertising id is mapped to the user "reader", and that user gets two page_view
            // events in the Urheilu category.
            String aaid = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
            welredor.getAliasOwners().put("am_aaid:" + aaid, "reader");
            for (int i = 0; i < 2; i++)
                welredor.getEvents().put("e" + i, JsonParser.parseString("{\"id\":\"e" + i + "\",\"userId\":\"reader\",\"name\":\"page_view\",\"time\":" + i
                        + ",\"properties\":{\"universal\":{\"primaryCategory\":\"Urheilu\"}}}").getAsJsonObject());
            // The consent enables the vendor, the purposes, a special feature and a custom
            // purpose, and updateTrackingConfigurations applies it.
            consent.edit().putString("IABTCF_Custom_CurrentState", "{\"whiteListVendors\":{\"361\":true},\"purposes\":{\"1\":true,\"2\":true,\"3\":true,\"4\":true},"
                    + "\"specialFeatures\":{\"2\":true},\"customPurposes\":{\"1\":true}}").commit();
            IAB.updateTrackingConfigurations();
            // Each step gets its own wait: the tracker's start is slow on a busy machine.
            waitFor(() -> welredor.getRequests().contains("POST /identify"));
            waitFor(() -> welredor.getRequests().contains("GET /script"));
            waitFor(() -> AlmaDMP.getInstance().getWelredor() != null && !AlmaDMP.getInstance().getWelredor().getCurrentReactions().isEmpty());

            NewsItemAdapter list = open("Suosituimmat");
            ViewGroup row = adRow(list, 0);
            BannerAdView banner = banner(row);
            List<String> keywords = new ArrayList<>();
            for (Pair<String, String> keyword : banner.getCustomKeywords())
                keywords.add(keyword.first + "=" + ("ptime".equals(keyword.first) ? "" : keyword.second));
            assertEquals(Arrays.asList("primaryCategory_CT=Suosituimmat", "primaryCategory_RE=Suosituimmat", "content_url=www.appnexus.com",
                    "welredor=7", "ptime=", "puid=reader"), keywords);

            // The height is compared only after the creative has loaded and the layout holds
            // exactly one child.
            waitFor(() -> banner.getCreativeHeight() > 0 && ((ViewGroup) row.findViewById(R.id.ad_view_layout)).getChildCount() == 1);
            float density = row.getResources().getDisplayMetrics().density;
            // The row's pixel height must equal the creative height times the display density,
            // rounded; a height of 250 at a density of 2.625 gives 656.
            assertEquals(Math.round(banner.getCreativeHeight() * density), measuredHeight(row));

            // Set before the second ad row is built, so its load fails. The row keeps its banner
            // child but measures to zero height.
            ShadowAd.noFill = true;
            ViewGroup failed = adRow(list, 1);
            assertEquals(1, ((ViewGroup) failed.findViewById(R.id.ad_view_layout)).getChildCount());
            assertEquals(0, measuredHeight(failed));
        } finally {
            // Consent and tracking are reset and the server is stopped even when an assert fails,
            // since the IAB preferences are shared across the JVM.
            consent.edit().remove("IABTCF_Custom_CurrentState").commit();
            IAB.updateTrackingConfigurations();
            welredor.stop();
        }
    }

    @Test
    public void bannersPauseResumeAndAreDestroyedWithTheActivity() throws Exception {
        BannerAdView banner = banner(adRow(open("Suosituimmat"), 0));
        List<String> keywords = new ArrayList<>();
        for (Pair<String, String> keyword : banner.getCustomKeywords())
            keywords.add(keyword.first);
        // Without consent: no retargeting or Welredor keywords.
        assertEquals(Arrays.asList("primaryCategory_CT", "content_url"), keywords);

        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();
        // Each lifecycle step of the activity reaches the banner in order, and a stop adds no call
        // of its own.
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), ((ShadowBanner) Shadow.extract(banner)).calls);
    }
}
