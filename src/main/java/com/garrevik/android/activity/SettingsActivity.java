/*
 * Hosts the app's preference screen, with the theme and a stored location flag read in onCreate
 * before the fragment is committed. SettingsFragment builds its screen from an XML resource and
 * sets its initial state from shared preferences and the login state of the pref_login_token
 * preference. While the fragment is resumed it listens for preference changes: it keeps the
 * my-profile and readymade-profile checkboxes mutually exclusive, updates the font size summary,
 * mirrors the location checkbox into a stored flag, and restarts the activity when the theme
 * changes. Choosing a readymade profile fetches the list over REST and writes the chosen name and
 * category blacklist back to preferences, which the listener then shows.
 */
package com.garrevik.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.ProfileCheckBoxPreference;
import com.garrevik.android.ProfileLoginPreference;
import com.garrevik.android.R;
import com.garrevik.android.alma.CMPWebViewActivity;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.Profile;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.tv.TvTabsActivity;
import com.garrevik.android.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends Activity {
    /**
     * Keys of preferences declared in the XML resource, used only to find them and attach click
     * listeners.
     */
    private static final String TV_CHANNEL_TAB = "tv_channel_tab";
    private static final String EDIT_PROFILE = "edit_profile";
    private static final String UPDATE_GDPR_CONSENT = "update_gdpr_consent";

    /**
     * Static, so it is shared by all instances; it is set in onCreate before the fragment is
     * committed and read when the fragment builds the location checkbox. It is only re-read from
     * preferences when onCreate runs again, not when the checkbox changes.
     */
    public static boolean locationPermission;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Choose theme
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to dark when the key is absent; setting the theme before the fragment's views
        // exist lets them use it, and restart depends on this to apply a theme change.
        boolean darkTheme = sharedPreferences.getBoolean("pref_dark_theme", true);
        if(darkTheme)
            setTheme(R.style.CustomThemeHoloDarkDefault);
        else
            setTheme(R.style.CustomThemeHoloLightDefault);
        //permission of location
        locationPermission = sharedPreferences.getBoolean("pref_permission_allow_locatoin", true);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();

        // Initiate actionbar
        if(getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.settings_actionbar_title);
        }
    }

    /*
     * This fragment shows the app preferences.
     */
    @SuppressLint("ValidFragment")
    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
        /**
         * Created once per fragment and reused for every readymade profile request; it cannot be
         * cancelled by the user, so each response path must dismiss it.
         */
        private ProgressDialog progressDialog;

        @SuppressLint("NewApi")
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.common_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.edit();

            // Set click listener to Edit Profile Preference
            final ProfileLoginPreference prefLogin = (ProfileLoginPreference) findPreference("pref_login_token");
            Preference editProfile = findPreference(EDIT_PROFILE);
            // Logged-in users go straight to profile settings; otherwise the login dialog is shown
            // first and the screen opens only when login succeeds, while a failed login does
            // nothing.
            editProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (prefLogin.isLoggedIn()) {
                        Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        prefLogin.showLoginDialog(new ProfileLoginPreference.LoginResultHandler() {
                            @Override
                            public void onSuccess() {
                                Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                            @Override
                            public void onFailure(final Throwable error) {
                            }
                        });
                    }
                    return true;
                }
            });

            // Set initial values to my profile preference
            ProfileCheckBoxPreference preferenceMyProfile = (ProfileCheckBoxPreference) findPreference("pref_my_profile");
            // The my-profile name is shown only when logged in and the box is checked, in yellow
            // on the dark theme and blue on the light one. When logged out the box is forced off;
            // the change listener is only registered in onResume, so this does not run
            // onSharedPreferenceChanged.
            if (prefLogin.isLoggedIn()) {
                if (preferenceMyProfile.isChecked()) {
                    preferenceMyProfile.setProfileName(sharedPreferences.getString("pref_my_profile_name", null));
                    preferenceMyProfile.setProfileVisibility(true);
                    if (sharedPreferences.getBoolean("pref_dark_theme", true))
                        preferenceMyProfile.setProfileNameColor(R.color.yellow);
                    else
                        preferenceMyProfile.setProfileNameColor(R.color.blue);
                }
            } else {
                preferenceMyProfile.setChecked(false);
                preferenceMyProfile.setProfileVisibility(false);
            }
            // My profile never offers a select button; only the readymade profile lets the user
            // pick a profile.
            preferenceMyProfile.setSelectProfileButtonVisibility(false);

            // Set initial values to readymade profile preference
            final ProfileCheckBoxPreference preferenceReadymadeProfile = (ProfileCheckBoxPreference) findPreference("pref_readymade_profile");
            // When the readymade box is off, its name and select button are both hidden; when on,
            // its stored name is shown in the theme's colour.
            if (preferenceReadymadeProfile.isChecked()) {
                preferenceReadymadeProfile.setProfileName(sharedPreferences.getString("pref_readymade_profile_name", null));
                preferenceReadymadeProfile.setProfileVisibility(true);
                if (sharedPreferences.getBoolean("pref_dark_theme", true))
                    preferenceReadymadeProfile.setProfileNameColor(R.color.yellow);
                else
                    preferenceReadymadeProfile.setProfileNameColor(R.color.blue);
            } else {
                preferenceReadymadeProfile.setSelectProfileButtonVisibility(false);
                preferenceReadymadeProfile.setProfileVisibility(false);
            }
            // The button opens the chooser, which fetches profiles from the server each time it is
            // pressed.
            preferenceReadymadeProfile.setSelectProfileButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectReadymadeProfileDialog();
                }
            });

            preferenceReadymadeProfile.setSelectProfileButtonTitle(getString(R.string.profile_select_readymade_profile));

            // Set initial value to general font size preference
            ListPreference fontSize = (ListPreference) findPreference("pref_content_size");
            // Shows the label of the chosen entry, not its stored value; onSharedPreferenceChanged
            // refreshes it after each change.
            fontSize.setSummary(fontSize.getEntry());

            // Set click listener to tv channel tab preference
            Preference tvChannels = findPreference(TV_CHANNEL_TAB);
            tvChannels.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), TvTabsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    return true;
                }
            });

            CheckBoxPreference openInBrowser = (CheckBoxPreference) findPreference("pref_open_in_browser");
            CheckBoxPreference showPaidChannels = (CheckBoxPreference) findPreference("pref_show_paid_channels");

            //permission to use access location
            CheckBoxPreference permissionPref = (CheckBoxPreference) findPreference("pref_permission_choice");
            permissionPref.setSummary(R.string.permission_location_summary);

            // The box is checked only when both the coarse location permission is granted and the
            // stored flag is true; for example, a granted permission with the flag set to false
            // still shows it unchecked.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationPermission) {
                permissionPref.setChecked(true);
            } else {
                permissionPref.setChecked(false);
            }

            // update gdpr consent
            findPreference(UPDATE_GDPR_CONSENT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), CMPWebViewActivity.class);
                    // The extra tells the consent screen to allow going back, so the user can
                    // leave it and return to settings.
                    i.putExtra("com.garrevik.android.alma.EXTRA_SHOULD_ENABLE_BACK", true);
                    startActivity(i);
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The same default preferences as the sharedPreferences argument; the editor is
            // applied at the end of the method, but only the permission branch puts anything in
            // it.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = prefs.edit();

            // An empty or null token means logged out, so my profile is unchecked; any non-empty
            // token checks it.
            if(key.equals("pref_login_token")){ // Login/logout
                String loginToken = sharedPreferences.getString("pref_login_token", Constants.PREFERENCE_LOGIN_TOKEN_DEFAULT);
                ProfileCheckBoxPreference preferenceMyProfile = (ProfileCheckBoxPreference) findPreference("pref_my_profile");

                if (loginToken == null || loginToken.length() == 0) {
                    preferenceMyProfile.setChecked(false);
                } else {
                    preferenceMyProfile.setChecked(true);
                }

            } else if(key.equals("pref_dark_theme")){
                ((SettingsActivity)getActivity()).restart();
            }
            else if (key.equals("pref_content_size")){
                ListPreference pref = (ListPreference) findPreference(key);
                pref.setSummary(pref.getEntry());
            }
            else if(key.equals("pref_my_profile") || key.equals("pref_my_profile_name")){ // My profile
                ProfileLoginPreference pref = (ProfileLoginPreference) findPreference("pref_login_token");
                final ProfileCheckBoxPreference myProfile = (ProfileCheckBoxPreference) findPreference("pref_my_profile");
                final ProfileCheckBoxPreference readymadeProfile = (ProfileCheckBoxPreference) findPreference("pref_readymade_profile");

                // My profile needs a login, so checking it while logged out undoes the check and
                // asks for a login; if the login succeeds the box is checked again, and a failed
                // login leaves it off.
                if (!pref.isLoggedIn() && myProfile.isChecked()) { // Can't select my profile if not logged in
                    myProfile.setChecked(false);
                    pref.showLoginDialog(new ProfileLoginPreference.LoginResultHandler() {
                        @Override
                        public void onSuccess() { // If login succeeded, set my profile selected.
                            myProfile.setChecked(true);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                        }
                    });
                } else if (myProfile.isChecked()) { // Hide readymade profile if necessary
                    String prefProfileName = prefs.getString("pref_my_profile_name", Constants.PREFERENCE_MY_PROFILE_NAME_DEFAULT);

                    myProfile.setProfileName(prefProfileName);
                    myProfile.setProfileVisibility(true);

                    readymadeProfile.setChecked(false);
                    readymadeProfile.setSelectProfileButtonVisibility(false);
                    readymadeProfile.setProfileVisibility(false);
                } else { // If no profile is selected, then hide profile title
                    myProfile.setProfileVisibility(false);
                }
            }
            else if (key.equals("pref_readymade_profile") || key.equals("pref_readymade_profile_name")
                    || key.equals("pref_readymade_profile_blacklist")) { // Readymade profile
                ProfileCheckBoxPreference myProfile = (ProfileCheckBoxPreference) findPreference("pref_my_profile");
                ProfileCheckBoxPreference readymadeProfile = (ProfileCheckBoxPreference) findPreference("pref_readymade_profile");

                // The reverse of the my-profile case: checking the readymade profile shows its
                // name and select button and turns my profile off.
                if (readymadeProfile.isChecked()) { // Hide my profile if necessary
                    String prefProfileName = prefs.getString("pref_readymade_profile_name", Constants.PREFERENCE_READYMADE_PROFILE_NAME_DEFAULT);

                    readymadeProfile.setProfileName(prefProfileName);
                    readymadeProfile.setProfileVisibility(true);
                    readymadeProfile.setSelectProfileButtonVisibility(true);

                    myProfile.setChecked(false);
                    myProfile.setProfileVisibility(false);
                } else { // If no profile is selected, then hide profile title
                    readymadeProfile.setProfileVisibility(false);
                    readymadeProfile.setSelectProfileButtonVisibility(false);
                }
            }
            else if (key.equals("pref_permission_choice")) {
                CheckBoxPreference permissionPref = (CheckBoxPreference) findPreference("pref_permission_choice");

                // The checkbox state is copied to the stored flag that onCreate reads into
                // locationPermission. Writing that key calls this method again with it, and it
                // matches no branch.
                if (permissionPref.isChecked()) {
                    editor.putBoolean("pref_permission_allow_locatoin", true);
                } else {
                    editor.putBoolean("pref_permission_allow_locatoin", false);
                }
            }

            editor.apply();
        }

        private void showSelectReadymadeProfileDialog() {
            // A late button press on a closing activity would otherwise show dialogs on a
            // finishing window.
            if (getActivity().isFinishing())
                return;

            // Without a network only a toast is shown and the progress dialog never appears, so no
            // request is made.
            if(!Garrevik.isNetworkAvailable(getActivity())){
                Toast.makeText(getActivity(), getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
            } else{
                progressDialog.show();
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                // The request is sent with the API key and an empty map; the callbacks run later,
                // so each path dismisses the progress dialog itself.
                RESTClient.getInstance().getMethods().getReadymadeProfiles(Constants.API_KEY, map).enqueue(new Callback<List<Profile>>() {
                    @Override
                    public void onResponse(Call<List<Profile>> call, Response<List<com.garrevik.android.model.Profile>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Util.dismissDialogSafely(progressDialog);

                            // titles and readymadeProfiles are filled in the same order, so the
                            // list index `which` picks the profile whose name the user tapped.
                            List<CharSequence> titles = new ArrayList<>();
                            List<com.garrevik.android.model.Profile> readymadeProfiles = new ArrayList<>();
                            for (com.garrevik.android.model.Profile profile : response.body()) {
                                titles.add(profile.getName());
                                readymadeProfiles.add(profile);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.profile_select_readymade_profile);
                            builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    com.garrevik.android.model.Profile profile = readymadeProfiles.get(which);

                                    // The blacklist is stored as the string form of each category
                                    // id; for example, categories with ids 3 and 7 are saved as
                                    // the set {"3", "7"}. An empty blacklist is stored as an empty
                                    // set.
                                    Set<String> blacklist = new ArraySet<>();
                                    for (Category category : profile.getCategoryBlacklist()) {
                                        blacklist.add(category.getId().toString());
                                    }

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                    editor.putString("pref_readymade_profile_name", profile.getName());
                                    // Applying these edits calls onSharedPreferenceChanged for the
                                    // name and blacklist keys, which then shows the new name when
                                    // the fragment is resumed.
                                    editor.putStringSet("pref_readymade_profile_blacklist", blacklist);
                                    editor.apply();
                                }
                            });
                            AlertDialog readymadeProfileDialog = builder.create();
                            readymadeProfileDialog.show();
                        } else {
                            // On an unsuccessful response the app just shows a general error toast.
                            String errorString = getText(R.string.common_error).toString();
                            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                            Util.dismissDialogSafely(progressDialog);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Profile>> call, Throwable t) {
                        // The message is the general error text, a colon, then the error's own
                        // localized message, so a timeout reads as the error text followed by ":"
                        // and the timeout's message.
                        String errorString = getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                        Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                        Util.dismissDialogSafely(progressDialog);
                    }
                });
            }
        }

    }

    // *** Activity methods ***
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates to the parent activity declared for this one instead of simply
                // finishing it.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first; passing zero for both animations suppresses the exit
        // transition.
        overridePendingTransition(0, 0); // Remove animation
    }

    /**
     * Called by the fragment when the theme preference changes: this instance finishes and a new
     * one starts, whose onCreate applies the new theme.
     */
    public void restart(){
        finish();
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // Suppresses both the finish and start transitions so the restart looks like an in-place
        // theme change.
        overridePendingTransition(0, 0); // Remove animation
    }
}
