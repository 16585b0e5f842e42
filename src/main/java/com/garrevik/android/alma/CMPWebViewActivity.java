/*
 * Hosts the consent page in a full-screen WebView whose JavaScript talks to the app through the
 * object registered as "Android". onCreate loads the page address stored under the custom URL key.
 * The page can then ask for branding settings and for the last saved consent JSON, and it sends
 * events back through getValueFromWebView. A "save" event stores the raw JSON, copies its fields
 * into the IABTCF_* keys, re-applies tracker settings through IAB.updateTrackingConfigurations and
 * finishes with RESULT_OK. The activity and IAB both use the app's default SharedPreferences,
 * which is how saved consent reaches IAB's checks.
 */
package com.garrevik.android.alma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.alma.models.CMPData;
import com.garrevik.android.alma.models.CurrentState;
import com.garrevik.android.alma.models.InAppTCData;
import com.garrevik.android.alma.models.NonTCFVendor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shows the consent management page in a WebView and stores the consent it returns.
 */
public class CMPWebViewActivity extends Activity {

    /**
     * Intent extra read in onCreate, false when absent. When true, back on the WebView's first
     * page closes the activity; otherwise that press is ignored.
     */
    public static final String EXTRA_SHOULD_ENABLE_BACK = "com.garrevik.android.alma.EXTRA_SHOULD_ENABLE_BACK";

    /**
     * Request codes
     */
    public static final int CMP_WEB_VIEW_OPEN = 1;

    /**
     * Read once when the class is first loaded, so Garrevik.getAppContext() must already return
     * the app context by then.
     */
    private static SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
    private static Gson gson = new Gson();

    private WebView mWebView;

    private boolean shouldEnableBack;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature can no longer be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        shouldEnableBack = getIntent().getBooleanExtra(EXTRA_SHOULD_ENABLE_BACK, false);

        mWebView = new WebView(this);

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // The page reaches the adapter through the global name "Android" and can call only its
        // methods annotated with @JavascriptInterface.
        mWebView.addJavascriptInterface(new WebViewAdapter(this), "Android");

        setContentView(mWebView);

        String url = sp.getString(IAB.TCFCustomKeys.URL.getKey(), "");
        // A stored address shorter than five characters counts as unusable, including the empty
        // default when none was saved. In that case the activity reports RESULT_CANCELED and is
        // marked as finishing.
        if (url.length() < 5) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history. On the first page it closes the activity only
        // when EXTRA_SHOULD_ENABLE_BACK was true; otherwise the user has to leave through the
        // page's save or close event.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (shouldEnableBack) {
            super.onBackPressed();
        }
    }

    /**
     * Bridge object whose annotated methods the page's JavaScript calls; WebView runs them on its
     * own background thread, not the main thread. It keeps the activity so it can set its result
     * and finish it.
     */
    static class WebViewAdapter {

        private final Activity mActivity;

        public WebViewAdapter(Activity activity) {
            this.mActivity = activity;
        }

        @JavascriptInterface
        public String getServiceBranding() {

            // On a JSONException the page receives this empty string instead of the branding
            // object.
            String result = "";

            JSONObject res = new JSONObject();
            try {
                res.put("backgroundColor", "#FFD500");
                res.put("logoUrl", "https://cdn.publisher.example/webview/logo.png");
                res.put("displayPreferencesCloseBtn", false);

                result = res.toString();
            } catch (JSONException e) {
                Timber.d("*** AlmaCMP: Failed to create a config object: %s",
                        e.getLocalizedMessage());
            }

            return result;
        }

        @JavascriptInterface
        public String getValueFromStorage() {

            // Returns the raw JSON stored by the last "save" event, or the empty string before any
            // save, so the page can restore earlier choices.
            String result = sp.getString(IAB.TCFCustomKeys.CMPData.getKey(), "");

            Timber.d("*** AlmaCMP: getValueFromStorage: %s", result);

            return result;
        }

        @JavascriptInterface
        public void getValueFromWebView(final String jsonString) {

            largeTimberLog(jsonString);
            try {
                Type cmpDataType = new TypeToken<CMPData>(){}.getType();
                // A malformed string throws and ends in the catch below. Gson returns null for the
                // text "null", and the getType() call then throws, which ends there too.
                CMPData cmpData = gson.fromJson(jsonString, cmpDataType);

                String eventType = cmpData.getType();
                Timber.d("*** AlmaCMP: eventType: %s", eventType);
                // A missing type makes the String switch throw NullPointerException, which also
                // ends in the catch. Types other than "save" and "close" are ignored and the page
                // stays open.
                switch (eventType) {
                    case "save":
                        // The unparsed message is stored as it came, so getValueFromStorage can
                        // hand it back unchanged. Because this runs before saveConsentToIABTCF,
                        // the message is kept even if that method abandons its edit.
                        PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext())
                                .edit()
                                .putString(IAB.TCFCustomKeys.CMPData.getKey(), jsonString)
                                .apply();
                        saveConsentToIABTCF(cmpData);
                        // Must follow saveConsentToIABTCF. apply() updates the in-memory
                        // preferences at once, so IAB's checks read the CurrentState that was just
                        // written.
                        IAB.updateTrackingConfigurations();
                        mActivity.setResult(RESULT_OK);
                        mActivity.finish();
                        break;

                    case "close":
                        mActivity.setResult(RESULT_OK);
                        mActivity.finish();
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                Timber.d("*** AlmaCMP: getValueFromWebView: Failed to parse JSON: %s",
                        e.getLocalizedMessage());
                // Any exception from parsing or dispatch still finishes the activity with
                // RESULT_OK.
                mActivity.setResult(RESULT_OK);
                mActivity.finish();
            }

        }

        /**
         * Writes the consent into the IABTCF_* preference keys that ad SDKs read. Every value goes
         * into one editor and only a single apply() at the end commits them, so a message without
         * inAppTCData saves none of these keys. A null string removes its key.
         */
        private void saveConsentToIABTCF(CMPData cmpData) {

            try {
                // Every put goes into this one editor. An exception below abandons the editor
                // before apply(), so even the nontcfdata string put first is not written.
                SharedPreferences.Editor editor = sp.edit();

                // Store nontcfdata as String
                List<NonTCFVendor> nontcfdata = cmpData.getNontcfdata();
                Type nonTCFVendorListType = new TypeToken<List<NonTCFVendor>>(){}.getType();
                String nontcfdataJSON = gson.toJson(nontcfdata, nonTCFVendorListType);
                editor.putString(IAB.TCFKeys.NonTCFData.getKey(), nontcfdataJSON);

                // Store InAppTCData
                InAppTCData inAppTCData = cmpData.getInAppTCData();

                int cmpId = inAppTCData.getCmpId();
                editor.putInt(IAB.TCFKeys.CmpSdkID.getKey(), cmpId);

                int cmpVersion = inAppTCData.getCmpVersion();
                editor.putInt(IAB.TCFKeys.CmpSdkVersion.getKey(), cmpVersion);

                int tcfPolicyVersion = inAppTCData.getTcfPolicyVersion();
                editor.putInt(IAB.TCFKeys.PolicyVersion.getKey(), tcfPolicyVersion);

                // Booleans are stored as the integer 1 or 0. This is the form IAB.isGDPRApplies
                // reads back with getInt, and the two flags below use the same form.
                int gdprApplies = inAppTCData.isGdprApplies() ? 1 : 0;
                editor.putInt(IAB.TCFKeys.GDPRApplies.getKey(), gdprApplies);

                String publisherCC = inAppTCData.getPublisherCC();
                editor.putString(IAB.TCFKeys.PublisherCC.getKey(), publisherCC);

                int purposeOneTreatment = inAppTCData.isPurposeOneTreatment() ? 1 : 0;
                editor.putInt(IAB.TCFKeys.PurposeOneTreatment.getKey(), purposeOneTreatment);

                int useNonStandardStacks = inAppTCData.isUseNonStandardStacks() ? 1 : 0;
                editor.putInt(IAB.TCFKeys.UseNonStandardStacks.getKey(), useNonStandardStacks);

                String tcString = inAppTCData.getTcString();
                editor.putString(IAB.TCFKeys.TCString.getKey(), tcString);

                InAppTCData.Vendor vendor = inAppTCData.getVendor();
                editor.putString(IAB.TCFKeys.VendorConsents.getKey(), vendor.getConsents());
                editor.putString(IAB.TCFKeys.VendorLegitimateInterests.getKey(), vendor.getLegitimateInterests());

                InAppTCData.Purpose purpose = inAppTCData.getPurpose();
                editor.putString(IAB.TCFKeys.PurposeConsents.getKey(), purpose.getConsents());
                editor.putString(IAB.TCFKeys.PurposeLegitimateInterests.getKey(), purpose.getLegitimateInterests());

                String specialFeatureOptIns = inAppTCData.getSpecialFeatureOptins();
                editor.putString(IAB.TCFKeys.SpecialFeaturesOptIns.getKey(), specialFeatureOptIns);

                InAppTCData.Publisher publisher = inAppTCData.getPublisher();
                editor.putString(IAB.TCFKeys.PublisherConsent.getKey(), publisher.getConsents());
                editor.putString(IAB.TCFKeys.PublisherLegitimateInterests.getKey(), publisher.getLegitimateInterests());
                editor.putString(IAB.TCFKeys.PublisherCustomPurposesConsents.getKey(), publisher.getCustomPurpose().getConsents());
                editor.putString(IAB.TCFKeys.PublisherCustomPurposesLegitimateInterests.getKey(), publisher.getCustomPurpose().getLegitimateInterests());

                Map<String, String> publisherRestrictions = publisher.getRestrictions();
                // Each restriction entry gets its own key, the base key with the map key appended.
                // For example, entry "2" goes to IABTCF_PublisherRestrictions2. Keys from earlier
                // saves that are absent from this map are not removed here.
                for (String key : publisherRestrictions.keySet()) {
                    String value = publisherRestrictions.get(key);
                    editor.putString(IAB.TCFKeys.PublisherRestrictions.getKey() + key, value);
                }

                CurrentState currentState = cmpData.getCurrentState();
                Type currentStateType = new TypeToken<CurrentState>(){}.getType();
                String currentStateJSON = gson.toJson(currentState, currentStateType);
                // Every IAB.isAll*Consented check parses this re-serialized string, not the raw
                // message.
                editor.putString(IAB.TCFCustomKeys.CurrentState.getKey(), currentStateJSON);

                editor.apply();

            } catch (Exception e) {
                Timber.d("*** AlmaCMP: saveConsentToIABTCF: Failed to save CMPData: %s",
                        e.getLocalizedMessage());
            }

        }

        /**
         * Writes one debug entry. A message longer than 4000 characters is cut to its first 4000,
         * and the rest is dropped rather than split across more entries.
         */
        public static void largeTimberLog(String message) {

            int maxLogSize = 4000;

            if (message.length() > maxLogSize) {
                Timber.d(message.substring(0, maxLogSize));
            } else {
                Timber.d(message);
            }
        }
    }

}
