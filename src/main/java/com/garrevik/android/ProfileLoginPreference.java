/*
 * Runs a settings row that logs in or logs out against a REST backend and keeps the resulting
 * token as its persisted string value. Tapping the row opens a login dialog when no token is held,
 * and otherwise clears the token and the cached profile keys. A successful login stores the token,
 * then fetches the user profile and caches its name, email and category whitelist in default
 * shared preferences. Only after that does an optional LoginResultHandler receive onSuccess.
 * Failures at the stages shown report onFailure and clear the handler, and a 403 without the
 * unverified-email message offers a password reset.
 */
package com.garrevik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrevik.android.activity.BrowserActivity;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.GenericError;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.LoginResponse;
import com.garrevik.android.model.User;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

import timber.log.Timber;

public class ProfileLoginPreference extends Preference {

    private ImageView mLoginIconView;
    private TextView mLoginTextView;
    private Context mContext;
    /**
     * Null and empty both count as logged out throughout the class.
     */
    private String mToken;
    /**
     * Shared by login, profile fetch and password reset; the user cannot cancel it, so only code
     * dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by showLoginDialog and cleared after its first onSuccess or onFailure, so a handler is
     * called at most once per login attempt.
     */
    private LoginResultHandler mLoginResultHandler;

    public ProfileLoginPreference(Context context) {
        this(context, null);
    }

    public ProfileLoginPreference(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ProfileLoginPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        // Built once per preference from the constructor's context, which must be able to host
        // dialogs.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(context.getString(R.string.common_loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        setLayoutResource(R.layout.settings_profile_login);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mLoginIconView = view.findViewById(R.id.settings_profile_login_icon);
        mLoginTextView = view.findViewById(R.id.settings_proflie_login_title);

        // Icon and label are refreshed from mToken on each bind, so the notifyChanged after login
        // is what makes the row show the new state.
        switchUserStatus();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a logged-in row logs out at once with no confirmation; a login started
                // here passes no handler, so its result reaches no caller.
                if(mToken == null || mToken.length() == 0) {
                    showLoginDialog(null);
                } else {
                    logout();
                }
            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With nothing stored, mToken stays null, which reads as logged out; the default value is
        // not used.
        if (restoreValue) {
            mToken = getPersistedString(null);
        }
    }

    /**
     * Both the field and the stored value change only when shouldPersist is true; otherwise mToken
     * keeps its earlier value.
     */
    public void setToken(String token) {
        if (shouldPersist()) {
            this.mToken = token;
            persistString(token);
        }
    }

    public String getToken() {
        return mToken;
    }

    /**
     * The theme flag defaults to true, so an absent setting picks the dark-theme tint. This must
     * run after bind has found the icon and label views.
     */
    public void switchUserStatus() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean darkTheme = sp.getBoolean("pref_dark_theme", true);

        // A non-empty token selects the login icon and the profile_login_logged_out text; the
        // light theme tints it black, while the other branch tints its icon gray.
        if(mToken != null && mToken.length() > 0) {
            mLoginIconView.setImageResource(R.drawable.ic_user_login);
            mLoginTextView.setText(R.string.profile_login_logged_out);
            if (darkTheme) {
                mLoginIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
            } else {
                mLoginIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.black));
            }
        } else {
            mLoginIconView.setImageResource(R.drawable.ic_user_logout);
            mLoginTextView.setText(R.string.profile_login_logged_in);
            if (darkTheme) {
                mLoginIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
            } else {
                mLoginIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.gray));
            }

        }
    }

    public boolean isLoggedIn() {
        return mToken != null && mToken.length()>0;
    }

    /**
     * The handler may be null and replaces any handler from an earlier attempt; the context must
     * be an Activity because its layout inflater is used.
     */
    public void showLoginDialog(final LoginResultHandler loginResultHandler) {
        this.mLoginResultHandler = loginResultHandler;

        // Make the dialog
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.settings_profile_login_dialog, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.profile_login_dialog_title);
        final AlertDialog alert = dialogBuilder.create();

        Button loginButton = dialogView.findViewById(R.id.profile_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String email = ((EditText)dialogView.findViewById(R.id.profile_login_id)).getText().toString();
                String password = ((EditText)dialogView.findViewById(R.id.profile_login_password)).getText().toString();
                // The dialog closes right after login starts; results arrive later through toasts,
                // the progress dialog and the handler.
                login(email, password);
                alert.dismiss();
            }
        });

        Button createAccount = dialogView.findViewById(R.id.profile_create_account_button);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                String createAccountLink = "https://beta.newsportal.example/rekisteroidy";
                // The sign-up page opens in an external browser when pref_open_in_browser is true,
                // otherwise in BrowserActivity through its url extra.
                if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_open_in_browser", false))    {
                    Garrevik.openURL(createAccountLink);
                } else {
                    Intent i = new Intent(mContext, BrowserActivity.class);
                    i.putExtra("url", createAccountLink);
                    mContext.startActivity(i);
                }
            }
        });

        Button closeButton = dialogView.findViewById(R.id.profile_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }

    private void login(final String username, String password) {
        // Returns quietly if the activity is closing or the network is down; in those cases the
        // handler is neither called nor cleared.
        if(((Activity)getContext()).isFinishing()) {
            return;
        }
        if(!Garrevik.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressDialog.show();

        // LinkedHashMap keeps username before password in the request, and both values go through
        // Util.URLEncode first.
        Map<String, String> params = new LinkedHashMap<>();
        try {
            params.put("username", Util.URLEncode(username));
            params.put("password", Util.URLEncode(password));
        } catch (UnsupportedEncodingException e) {
            Timber.d("login failed: %s", e.getLocalizedMessage());
            Toast.makeText(mContext, mContext.getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_auth), Toast.LENGTH_LONG).show();
            return;
        }

        // The call runs asynchronously, so this method returns before the login completes and all
        // results come through the callback.
        Call<LoginResponse> call = RESTClient.getInstance().getMethods().login(Constants.API_KEY, params);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                 // Success needs both a 2xx status and a parsed body; for example, a 200 with no
                 // body goes to the else branch and, not being 403, shows the generic auth error.
                 if(response.isSuccessful() && response.body() != null) {
                    Util.dismissDialogSafely(mProgressDialog);
                    try {
                        // Store the received token
                        ProfileLoginPreference.this.setToken(response.body().getJwt());
                        // notifyChanged triggers a rebind, and onBindView then shows the logged-in
                        // icon and text.
                        notifyChanged();

                        // The handler is not called here; it waits for the profile fetch to report
                        // success or failure.
                        getUserProfile();
                    } catch(Exception excp) {
                        // Any exception while storing the token or starting the fetch reports
                        // failure and clears the handler.
                        Toast.makeText(mContext, mContext.getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_auth), Toast.LENGTH_LONG).show();
                        if(mLoginResultHandler != null) {
                            mLoginResultHandler.onFailure(excp);
                            mLoginResultHandler = null;
                        }
                    }
                } else {
                    Util.dismissDialogSafely(mProgressDialog);
                    // A 403 is split by the server's message: a message containing "email not
                    // verified" gets its own toast. Any other 403, including an unreadable body
                    // that yields an empty message, offers a password reset for the entered name.
                    if(response.code() == 403) {
                        // Try to read the error object from the response body
                        Converter<ResponseBody, GenericError> converter =
                                RESTClient.getInstance().getRestAdapter().responseBodyConverter(GenericError.class, new Annotation[0]);

                        GenericError error = null;
                        try {
                            error = converter.convert(response.errorBody());
                        } catch (Exception ex) {
                            Timber.d("*** Failed to convert the error object: %s", ex.getLocalizedMessage());
                        }

                        // Make sure no NPE is here
                        String errorMsg = error == null ? "" : error.getMessage();

                        if(errorMsg.contains("email not verified")) {
                            errorMsg = getContext().getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_not_verified);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        } else {
                            showPasswordResetDialog(username);
                        }
                    } else {
                        // Unknown error
                        String errorMsg = getContext().getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_auth);
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                    // Every unsuccessful response ends here, so the handler hears failure with a
                    // null cause after the toast or dialog is shown.
                    if(mLoginResultHandler != null) {
                        mLoginResultHandler.onFailure(null);
                        mLoginResultHandler = null;
                    }
                }
            }
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Util.dismissDialogSafely(mProgressDialog);
                // A transport failure shows a fixed text rather than a string resource, and passes
                // the throwable on to the handler.
                Toast.makeText(getContext(), "Virhe", Toast.LENGTH_LONG).show();
                if(mLoginResultHandler != null) {
                    mLoginResultHandler.onFailure(t);
                    mLoginResultHandler = null;
                }
            }
        });
    }

    private void logout() {
        // Logout, removes token and profile data from shared preferences
        setToken(null);

        // The three keys removed here are the ones getUserProfile writes, so the cached profile
        // goes along with the token.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove("pref_my_profile_name");
        editor.remove("pref_my_profile_email");
        editor.remove("pref_profile_whitelist");
        editor.apply();

        // Switch to logged out status
        switchUserStatus();
    }

    private void getUserProfile() {
        if(((Activity)getContext()).isFinishing()) {
            return;
        }
        // The guards match login's, but an early return here leaves the handler uncalled even
        // though the token is already stored.
        if(!Garrevik.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressDialog.show();

        // The params map is sent empty; the token from login is what identifies the user.
        Map<String, String> params = new LinkedHashMap<>();
        Call<User> call = RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, getToken(), params);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if(response.isSuccessful() && response.body() != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("pref_my_profile_name", response.body().getName());
                    editor.putString("pref_my_profile_email", response.body().getEmail());

                    // The whitelist is rebuilt from each category's proper name, and duplicates
                    // collapse in the set. A missing profile or list stores an empty set that
                    // replaces any earlier one.
                    Set<String> profileWhitelist = new HashSet<>();
                    if(response.body().getProfile() != null && response.body().getProfile().getCategoryWhitelist() != null) {
                        for (Category c : response.body().getProfile().getCategoryWhitelist()) {
                            profileWhitelist.add(c.getProperName());
                        }
                    }

                    editor.putStringSet("pref_profile_whitelist", profileWhitelist);
                    editor.apply();

                    // Execute success listener if it's set
                    if(mLoginResultHandler != null) {
                        mLoginResultHandler.onSuccess();
                        mLoginResultHandler = null;
                    }
                    Util.dismissDialogSafely(mProgressDialog);
                } else {
                    // Unknown error
                    Toast.makeText(mContext, mContext.getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_auth), Toast.LENGTH_LONG).show();
                    // A failed fetch keeps the token already stored by login; only the toast and
                    // the handler report the failure.
                    if(mLoginResultHandler != null) {
                        mLoginResultHandler.onFailure(null);
                        mLoginResultHandler = null;
                    }
                    Util.dismissDialogSafely(mProgressDialog);
                }
            }
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(mContext, mContext.getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_auth), Toast.LENGTH_LONG).show();
                if(mLoginResultHandler != null) {
                    mLoginResultHandler.onFailure(t);
                    mLoginResultHandler = null;
                }
                Util.dismissDialogSafely(mProgressDialog);
            }
        });
    }

    /**
     * The positive button starts a reset for the name typed into the login dialog; the neutral
     * button only closes.
     */
    private void showPasswordResetDialog(final String username) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(R.string.common_error);
        alertDialogBuilder.setMessage(R.string.profile_login_error_password_reset_required);

        alertDialogBuilder.setPositiveButton(R.string.profile_login_dialog_password_reset_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                requestPasswordReset(username);
            }
        });

        alertDialogBuilder.setNeutralButton(R.string.profile_login_dialog_close_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    /**
     * Follows the same guard, progress and callback pattern as login, but reports only through
     * toasts and never through the handler.
     */
    private void requestPasswordReset(String username) {
        if(((Activity)getContext()).isFinishing()) {
            return;
        }
        if(!Garrevik.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressDialog.show();

        Map<String, String> params = new LinkedHashMap<>();
        try {
            params.put("username", Util.URLEncode(username));

        } catch (UnsupportedEncodingException e) {
            // The progress dialog is already showing at this point, so this path dismisses it
            // before returning.
            Timber.d("*** Failed to URLEncode username: %s", e.getLocalizedMessage());
            String errorMsg = getContext().getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_password_reset_failed);
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            Util.dismissDialogSafely(mProgressDialog);
            return;
        }

        Call<GenericResponse> call = RESTClient.getInstance().getMethods().requestPasswordReset(Constants.API_KEY, params);
        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if(response.isSuccessful() && response.body() != null) {
                    String infoMsg = getContext().getString(R.string.profile_login_info_password_reset);
                    Toast.makeText(getContext(), infoMsg, Toast.LENGTH_LONG).show();
                    Util.dismissDialogSafely(mProgressDialog);
                } else {
                    String errorMsg = getContext().getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_password_reset_failed);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    Util.dismissDialogSafely(mProgressDialog);
                }
            }
            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                String errorMsg = getContext().getText(R.string.common_error) + ":" + getContext().getString(R.string.profile_login_error_password_reset_failed);
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                Util.dismissDialogSafely(mProgressDialog);
            }
        });
    }

    /**
     * onFailure receives null when the server answered with an error, and a throwable when the
     * request or token handling failed.
     */
    public abstract static class LoginResultHandler {
        public abstract void onSuccess();
        public abstract void onFailure(Throwable cause);

    }
}
