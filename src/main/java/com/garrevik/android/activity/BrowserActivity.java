/*
 * Shows one web page in an in-app WebView, given by the "url" extra of the launching intent, and
 * lets the user share, copy or open it elsewhere from the action bar. onCreate sets the theme from
 * the "pref_dark_theme" preference, configures the WebView and loads the URL. The nested Browser
 * client keeps navigation inside the WebView, answers requests to the listed hosts with an empty
 * body and keeps mSharedUrl in step with the page shown. A chrome client writes the load progress
 * into the title, and the back key walks WebView history before leaving the activity.
 */
package com.garrevik.android.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrevik.android.Garrevik;
import com.garrevik.android.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;

public class BrowserActivity extends Activity {

    private Activity mActivity;
    private WebView mWebView;
    private String mSharedUrl;

    /**
     * Each entry is matched as a substring of the lowercased request host, so any subdomain of
     * these, or any host merely containing one of these strings, is answered with an empty body by
     * shouldInterceptRequest.
     */
    private static final String[] BLOCKED_HOSTS = {
        "chartbeat.com",
        "crazyegg.com",
        "ensighten.com",
        "google-analytics.com",
        "interquest.fi",
        "leiki.com",
        "scorecardresearch.com",
        "spring-tns.net",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivity = this;

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Choose theme
        boolean darkTheme = sharedPref.getBoolean("pref_dark_theme", true);

        // The theme is chosen before setContentView so that the inflated layout picks it up; an
        // absent preference counts as dark.
        if (darkTheme) {
            setTheme(R.style.CustomThemeHoloDarkDefault);
        } else {
            setTheme(R.style.CustomThemeHoloLightDefault);
        }

        // Window features must be requested before content is set, or the call throws; this one
        // backs the title-bar spinner that is toggled during loads.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_browser);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = findViewById(R.id.browser);
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);

        // Installed before the first loadUrl so that the initial page already goes through the
        // host blocking.
        mWebView.setWebViewClient(new Browser());
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The Referer header goes only with this first load; links followed through Browser are
        // loaded without it.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", "https://www.garrevik.com/");

        // The launching intent must carry a "url" extra; with no extras at all, bundle is null and
        // the next line throws.
        final Bundle bundle = getIntent().getExtras();
        final String url = bundle.getString("url");
        mWebView.loadUrl(url, headers);
        // mSharedUrl tracks the page shown (see Browser) and is what Share sends. Copy and "open
        // in browser" instead use the WebView's current URL.
        mSharedUrl = url;

        mActivity.setTitle("Lataa…");
        setProgressBarIndeterminateVisibility(true);

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // For example, progress 42 shows "Lataa… 42%"; at 100 the spinner is hidden and
                // the page's own title replaces the percentage.
                mActivity.setTitle("Lataa… " + Integer.toString(progress) + "%");

                setProgressBarIndeterminateVisibility(true);

                if (progress >= 100) {
                    setProgressBarIndeterminateVisibility(false);
                    mActivity.setTitle(view.getTitle());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing resume and pause on to the WebView lets it stop and restart its own work along
        // with the activity's lifecycle.
        mWebView.onResume();
    }

    private class Browser extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it to another app.
            view.loadUrl(url);
            mActivity.setTitle("Lataa...");
            setProgressBarIndeterminateVisibility(true);
            mSharedUrl = url;
            return true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
        {
            // Back, forward and redirects end here too, so Share sends the page shown.
            mSharedUrl = url;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            try {
                // A URL without a host, such as a data: URL, gives null here, so the next line
                // throws and the catch lets the request load normally.
                String host = Uri.parse(url).getHost();

                host = host.toLowerCase(Locale.ENGLISH);

                for (String blockedHost : BLOCKED_HOSTS) {
                    if (host.contains(blockedHost)) {
                        // An empty text/plain body is returned for the blocked resource, so the
                        // page gets a response without the request reaching the network.
                        return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream("".getBytes("UTF8")));
                    }
                }
            } catch (Exception e) {
                // Fall back to the default handling
            }

            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the WebView history first and only closes the activity once no
        // earlier page remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.browser_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The Up arrow closes the activity rather than navigating to a parent screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;

        } else if (itemId == R.id.menu_item_share) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The link is sent as plain text to whatever app the system resolves for ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, mSharedUrl);
            startActivity(sendIntent);

        } else if (itemId == R.id.menu_item_open_in_browser) {
            // getUrl may be null before anything has loaded, which gets the bare error toast
            // below; a failing openURL gets the error plus the URL.
            String webUrl = mWebView.getUrl();

            if (webUrl != null) {
                try {
                    Garrevik.openURL(webUrl);
                }
                catch (Exception e) {
                    Toast.makeText(mActivity, getString(R.string.common_error) + ":" + webUrl, Toast.LENGTH_SHORT)
                        .show();
                }
            } else {
                Toast.makeText(mActivity, R.string.common_error, Toast.LENGTH_SHORT)
                    .show();
            }

        } else if (itemId == R.id.menu_item_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("URL", mWebView.getUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mActivity, "Linkki on kopioitu", Toast.LENGTH_SHORT).show();
        }

        // Share, open and copy fall through to here, so their result is whatever the superclass
        // returns for the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }
}
