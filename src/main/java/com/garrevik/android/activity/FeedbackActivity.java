/*
 * Collects a free-text feedback message and an optional email address and posts them, with the app
 * version and device details, through the REST client's feedback call. The send button checks the
 * input and connectivity, URL-encodes each field into an ordered map and enqueues the request. The
 * asynchronous callback toasts the outcome and, only on success, calls closeFeedbackForm to swap
 * the form for a thank-you view. The theme comes from the "pref_dark_theme" preference, defaulting
 * to dark, and is applied before the layout is inflated.
 */
package com.garrevik.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FeedbackActivity extends Activity {

    /**
     * Kept so that the anonymous listeners and callbacks can pass the activity as a Context, since
     * this inside them names the listener.
     */
    private FeedbackActivity mThis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThis = this;

        SharedPreferences sharedPref = PreferenceManager
            .getDefaultSharedPreferences(this);

        // Choose theme
        boolean darkTheme = sharedPref.getBoolean("pref_dark_theme", true);

        if (darkTheme) {
            setTheme(R.style.CustomThemeHoloDarkDefault);
        } else {
            setTheme(R.style.CustomThemeHoloLightDefault);
        }

        setContentView(R.layout.activity_feedback);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setTitle(getString(R.string.feedback_title));


        final Button sendButton = findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so a message of only spaces counts as empty and a blank
                // email is left out of the request.
                final String msg = ((EditText)findViewById(R.id.feedback_message)).getText().toString().trim();
                final String email = ((EditText)findViewById(R.id.feedback_email)).getText().toString().trim();

                if (msg.length() < 1) {
                    Toast.makeText(mThis, getString(R.string.feedback_error_no_text), Toast.LENGTH_LONG).show();
                    return;
                }

                // Checked up front so that an offline send gets a specific message instead of the
                // generic failure toast from onFailure.
                if (!Garrevik.isNetworkAvailable(mThis)) {
                    Toast.makeText(mThis, getString(R.string.common_error_no_internet), Toast.LENGTH_LONG).show();
                    return;
                }

                String appVersion = Util.getAppVersion(mThis);

                // LinkedHashMap iterates in insertion order, so the fields come out as message,
                // optional email, app-version, device, model.
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                try {
                    // Each value is URL-encoded here; if any encoding fails, the whole send is
                    // abandoned with the failure toast and nothing is enqueued.
                    params.put("message", Util.URLEncode(msg));
                    if (email.length() > 0) {
                        params.put("email", Util.URLEncode(email));
                    }
                    params.put("app-version", Util.URLEncode(appVersion));
                    params.put("device", Util.URLEncode(
                            android.os.Build.DEVICE));

                    params.put("model", Util.URLEncode(
                            android.os.Build.MODEL));

                } catch (UnsupportedEncodingException e) {
                    Timber.d("*** Failed to URLEncode feedback: %s", e.getLocalizedMessage());
                    Toast.makeText(mThis, getString(R.string.feedback_toast_failure), Toast.LENGTH_LONG).show();
                    return;
                }

                // Constants.API_KEY and the encoded map go to the feedback method; enqueue runs
                // the call off the main thread and delivers onResponse or onFailure back on it.
                Call<GenericResponse> call = RESTClient.getInstance().getMethods()
                        .feedback(Constants.API_KEY, params);
                call.enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GenericResponse> call,
                            @NonNull Response<GenericResponse> response) {
                        // An HTTP error status lands here rather than in onFailure; the form stays
                        // as it is so that the user can try again.
                        if (!response.isSuccessful()) {
                            Timber.d("*** feedback failed");
                            Toast.makeText(mThis, getString(R.string.feedback_toast_failure), Toast.LENGTH_LONG)
                                .show();
                            return;
                        }

                        Toast.makeText(mThis, getString(R.string.feedback_toast_success), Toast.LENGTH_LONG)
                                .show();

                        // Only a successful response replaces the form, and once the send button
                        // is gone, repeated taps cannot resend.
                        closeFeedbackForm();
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GenericResponse> call,
                            @NonNull Throwable t) {
                        // Network or conversion errors arrive here; the entered text is kept.
                        Timber.d("*** feedback failed: %s", t.getLocalizedMessage());
                        Toast.makeText(mThis, getString(R.string.feedback_toast_failure), Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        });

        // Cancel simply finishes the activity; after a success, closeFeedbackForm relabels this
        // same button as Close.
        final Button cancelButton = findViewById(R.id.feedback_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Replaces feedback form with "Thank you" and "Close" button
    private void closeFeedbackForm() {
        View view = null;

        // Hide Message
        view = findViewById(R.id.feedback_message);
        // The keyboard is dismissed using the message field's window token, which still refers to
        // this window after the view is hidden.
        view.setVisibility(View.GONE);
        // Close keyboard if user is currently writing feedback message
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Hide Email
        view = findViewById(R.id.feedback_email);
        view.setVisibility(View.GONE);

        // Hide Send button
        view = findViewById(R.id.feedback_send);
        view.setVisibility(View.GONE);

        // Show Thanks
        view = findViewById(R.id.feedback_thanks);
        view.setVisibility(View.VISIBLE);

        // Rename Cancel button to Close
        Button button = findViewById(R.id.feedback_cancel);
        // Cancel stays visible and keeps its finish listener; only its label changes.
        button.setText(getString(R.string.common_close));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes the form without sending; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
