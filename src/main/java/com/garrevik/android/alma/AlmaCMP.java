/*
 * Asks a consent-management backend, on each call of presentAlmaCMPIfRequired, whether the consent
 * web page must be shown, and keeps the page URL it returns in default SharedPreferences. The
 * request is a Retrofit GET built fresh each time, and its answer arrives asynchronously through
 * CMPCallback. canPresentAlmaCMPWebViewActivity and getCMPWebPageURL later read the stored URL, so
 * they reflect the last response that carried a non-blank status. Every static field reads the
 * application context when the class loads, so Garrevik.getAppContext must already return a
 * context by then.
 */
package com.garrevik.android.alma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;

import timber.log.Timber;

public class AlmaCMP {
    final static String hostName = "mobileapp.newsreader.example"; // change when forking the app
    final static String appID = Garrevik.getAppContext().getPackageName();
    final static String appVersion = "3.9.8";
    /**
     * Production builds use the fixed endpoint and other builds the consent_base_url string
     * resource. Retrofit rejects a base URL that does not end with a slash, so the resource must
     * keep one.
     */
    final static String initURL = Constants.BUILD_TYPE == Constants.BuildTypes.PROD ? "https://api.consent.example/v1/" : Garrevik.getAppContext().getString(R.string.consent_base_url);
    final static String environment =  Constants.BUILD_TYPE == Constants.BuildTypes.PROD ? "prod" : "dev";
    final static String logoUrl = "https://cdn.media.example/webview/logo.png"; // change when forking the app
    final static String backgroundColor = "#FFD500"; // change when forking the app
    
    /**
     * Shared by all three methods. The URL key written in the response handler is the same key
     * both readers query.
     */
    private static SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());

    public interface CMPCallback {
        void onCMPInitializationDone(boolean canShowAlmaCMPWebView);
    }

    /**
     * Calls the Alma CMP initialization API, stores the returned URL and tells
     * the callback whether the Alma CMP WebView should be shown.
     */
    public static void presentAlmaCMPIfRequired(Context context, CMPCallback callback) {
        // init retrofit
        Gson gson = new GsonBuilder()
                        .setLenient() // to avoid Malformed JSON exception
                        .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(initURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // interface implementation
        iApiMethods api = retrofit.create(iApiMethods.class);

        // request parameters
        HashMap<String, String> map = new HashMap<>();
        // These are sent as query parameters. The TC string is read from IAB when the request is
        // built, so it carries the consent state of that moment.
        map.put("platform", "android");
        map.put("hostName", hostName);
        map.put("appId", appID);
        map.put("appVersion", appVersion);
        map.put("tcString", IAB.getTCString());
        map.put("environment", environment);
     
        api.init(map).enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                // Each failure path here and in onFailure reports false and returns before
                // writing, so a URL stored by an earlier response stays in place.
                if (!response.isSuccessful() || response.body() == null) {
                    Timber.d("*** AlmaCMP: Failed to call AlmaCMP initialization API: %d", response.code());
                    callback.onCMPInitializationDone(false);
                    return;
                }

                String status = response.body().get("status");

                // A blank or missing status is treated like no answer: false is reported and
                // nothing is stored.
                if (status == null || status.trim().length() == 0) {
                    Timber.d("*** AlmaCMP: No status returned from AlmaCMP initialization API");
                    callback.onCMPInitializationDone(false);
                    return;
                }
                
                // Only DISPLAY_CMP reports true. Every status, known or not, still overwrites the
                // stored URL with the response's url value, whatever that value is.
                switch (status) {
                    case "DISPLAY_CMP":
                        String alma_cmp_DISPLAY_CMP_url = response.body().get("url");
                        Timber.d("*** AlmaCMP: DISPLAY_CMP: url: %s", alma_cmp_DISPLAY_CMP_url);
                        // Store url to shared preferences
                        sp.edit().putString(IAB.TCFCustomKeys.URL.getKey(), alma_cmp_DISPLAY_CMP_url).apply();
                        callback.onCMPInitializationDone(true);
                        break;
                    case "CONSENT_OK":
                        String alma_cmp_CONSENT_OK_url = response.body().get("url");
                        Timber.d("*** AlmaCMP: CONSENT_OK: url: %s", alma_cmp_CONSENT_OK_url);
                        // Store url to shared preferences
                        sp.edit().putString(IAB.TCFCustomKeys.URL.getKey(), alma_cmp_CONSENT_OK_url).apply();
                        callback.onCMPInitializationDone(false);
                        break;
                    case "CMP_DISABLED":
                        String alma_cmp_CMP_DISABLED_url = response.body().get("url");
                        Timber.d("*** AlmaCMP: CMP_DISABLED: url: %s", alma_cmp_CMP_DISABLED_url);
                        // Store url to shared preferences
                        sp.edit().putString(IAB.TCFCustomKeys.URL.getKey(), alma_cmp_CMP_DISABLED_url).apply();
                        callback.onCMPInitializationDone(false);
                        break;
                    default:
                        String default_url = response.body().get("url");
                        Timber.d("*** AlmaCMP: default: url: %s", default_url);
                        sp.edit().putString(IAB.TCFCustomKeys.URL.getKey(), default_url).apply();
                        callback.onCMPInitializationDone(false);
                        break;
                }
            }
                
            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                Timber.d("*** AlmaCMP: Failed to call AlmaCMP initialization API: %s", t.getLocalizedMessage());
                callback.onCMPInitializationDone(false);
            }
        });
    }

    /**
     * A missing key reads as empty. For example, "" gives false, and any stored string of five or
     * more characters gives true, whatever its form.
     */
    public static boolean canPresentAlmaCMPWebViewActivity() {
        // let's consider URL valid only if it contains at least 5 characters
        String url = sp.getString(IAB.TCFCustomKeys.URL.getKey(),"");
        return (url.length() >= 5);
    }

    /**
     * Return existing Alma CMP WebPage URL from shared preferences.
     */
    public static String getCMPWebPageURL() {
        return sp.getString(IAB.TCFCustomKeys.URL.getKey(),"");
    }

    /**
     * Retrofit builds the implementation at run time. The map entries become query parameters of a
     * GET on init-configuration under initURL, and the JSON body is read as a map of strings.
     */
    private interface iApiMethods {
        @Headers("Accept: application/json")
        @GET("init-configuration")
        Call<Map<String, String>> init(@QueryMap Map<String, String> params);
    }
}
