package com.garrevik.android.alma;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.activity.SettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import servers.consent.ConsentServer;

/**
 * The consent flow as the app runs it: the check at start (against the consent API stand-in, up
 * before the app starts), the consent page's bridge, tracking and the settings' reopening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApp.class)
public class ConsentFlowTest {

    private static final String PAGE = "http://127.0.0.1:8093/v1/cmp";
    private static ConsentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ConsentServer.start(ConsentServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void endProcess() {
        // Robolectric keeps the alma classes' statics for later tests: leave them no consent and no tracker.
        AlmaDMP.getInstance().closeWelredor();
        prefs.edit().clear().commit();
    }

    /** The "save" message the consent page sends when everything is accepted. */
    private static String save() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/consent/save.json")), StandardCharsets.UTF_8).trim();
    }

    /** The activity the app started once the consent check has answered. */
    private Intent started() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private CMPWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(CMPWebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(CMPWebViewActivity activity) {
        return (WebView) shadowOf(activity).getContentView();
    }

    private static CMPWebViewActivity.WebViewAdapter bridge(CMPWebViewActivity activity) {
        return (CMPWebViewActivity.WebViewAdapter) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The first start asks the consent service and opens the page it names. */
    @Test
    public void firstStartOpensTheConsentPage() throws Exception {
        Intent started = started();
        assertEquals(CMPWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PAGE, prefs.getString("IABTCF_Custom_URL", null));
        assertEquals(PAGE, shadowOf(webView(open(started))).getLastLoadedUrl());
    }

    /** Branding and storage go to the page; its "save" stores the consent, starts tracking and closes. */
    @Test
    public void saveStoresConsentAndStartsTracking() throws Exception {
        CMPWebViewActivity activity = open(started());
        CMPWebViewActivity.WebViewAdapter android = bridge(activity);
        JSONObject branding = new JSONObject(android.getServiceBranding());
        assertEquals("#FFD500", branding.getString("backgroundColor"));
        assertFalse(branding.getBoolean("displayPreferencesCloseBtn"));
        assertEquals("", android.getValueFromStorage());

        android.getValueFromWebView(save());

        assertTrue(activity.isFinishing());
        assertEquals(save(), android.getValueFromStorage());
        JSONObject tc = new JSONObject(save()).getJSONObject("inAppTCData");
        assertEquals(tc.getString("tcString"), prefs.getString("IABTCF_TCString", null));
        assertEquals(300, prefs.getInt("IABTCF_CmpSdkID", 0));
        assertEquals(1, prefs.getInt("IABTCF_gdprApplies", 0));
        assertEquals("_-AA", prefs.getString("IABTCF_PurposeConsents", null));
        assertEquals("[{\"id\":3,\"consent\":true}]", prefs.getString("IABTCF_nontcfdata", null));
        assertTrue(prefs.getString("IABTCF_Custom_CurrentState", "").contains("\"361\":true"));
        waitFor(() -> AlmaDMP.getInstance().getWelredor() != null);
        FirebaseAnalytics.getInstance(app).logEvent("consent_test", null);
        Garrevik.getUserReport().trackScreenView();
        assertTrue(logged("Analytics event consent_test"));
        assertTrue(logged("UserReport screen view"));
    }

    /** "close" closes, another type leaves the page open, a malformed message closes saving nothing. */
    @Test
    public void closeAndMalformedMessagesCloseWithoutSaving() throws Exception {
        Intent started = started();
        CMPWebViewActivity closed = open(started);
        bridge(closed).getValueFromWebView("{\"type\":\"close\"}");
        assertTrue(closed.isFinishing());

        CMPWebViewActivity other = open(started);
        bridge(other).getValueFromWebView("{\"type\":\"cmpdata\"}");
        assertFalse(other.isFinishing());
        bridge(other).getValueFromWebView("{\"type\":\"save\",\"currentstate\":[]}");
        assertTrue(other.isFinishing());
        assertFalse(prefs.contains("IABTCF_Custom_CMPData"));
        assertFalse(prefs.contains("IABTCF_TCString"));
    }

    /** On the next start with consent stored no page opens and tracking follows the stored choices. */
    @Test
    public void nextStartWithConsentRestoresTrackingWithoutPage() throws Exception {
        // DMP accepted; UserReport's vendor and the analytics vendor refused; the publisher's custom
        // purpose and restrictions left out.
        bridge(open(started())).getValueFromWebView(save().replace("\"394\":true", "\"394\":false")
                .replace("\"nonTCFVendors\":{\"3\":true}", "\"nonTCFVendors\":{\"3\":false}")
                .replace(",\"customPurpose\":{\"consents\":\"gA\",\"legitimateInterests\":\"AA\"},\"restrictions\":{}", ""));
        waitFor(() -> AlmaDMP.getInstance().getWelredor() != null);
        AlmaDMP.getInstance().closeWelredor();
        // A new process: no tracker, collection on and a new UserReport until the start sets them.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);
        ((Garrevik) app).onCreate();

        waitFor(() -> AlmaDMP.getInstance().getWelredor() != null);
        FirebaseAnalytics.getInstance(app).logEvent("restored", null);
        Garrevik.getUserReport().trackScreenView();
        assertFalse(logged("Analytics event restored"));
        assertFalse(logged("UserReport screen view"));
        waitFor(() -> logged("CONSENT_OK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Settings' "update consent" reopens the stored page, and there back leaves it. */
    @Test
    public void updateConsentFromSettingsOpensPageWithBack() throws Exception {
        CMPWebViewActivity atStart = open(started());
        atStart.onBackPressed();
        assertFalse(atStart.isFinishing());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference update = fragment.findPreference("update_gdpr_consent");
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        settings.pause();
        CMPWebViewActivity fromSettings = open(shadowOf(settings.get()).getNextStartedActivity());
        assertEquals(PAGE, shadowOf(webView(fromSettings)).getLastLoadedUrl());
        fromSettings.onBackPressed();
        assertTrue(fromSettings.isFinishing());
    }
}
