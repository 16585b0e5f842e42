package com.garrevik.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrevik.android.R;
import com.garrevik.android.alma.LocationManager;
import com.garrevik.android.receiver.ScreenTurnedOffReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.welredor.android.PageTracker;

import java.io.IOException;
import java.util.Date;

import timber.log.Timber;

/**
 * Base activity that owns the Google Play location client, the screen-off reload and the Welredor
 * page tracker. It also tracks review prompts.
 */
public class MainBaseActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, LocationListener {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Location getLastLocation(){
        // Static so other components can read the last fix without an activity reference. It is
        // null until a location arrives.
        return mLastLocation;
    }

    private static Location mLastLocation;

    // Request code to use when launch the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    // Request code for permission request
    private static final int LOCATION_REQUEST_CODE = 101;
    // Unique tag for the error dialog fragment
    private static final String DIALOG_ERROR = "location_dialog_error";
    // Bool to track whether the app is already resolving an error
    private boolean mResolvingError = false;

    /**
     * Static and rebuilt on every onCreate, so all instances share the latest request settings.
     */
    private static LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    public static String LOCATION_UPDATE_INTENT = "com.garrevik.android.activity.MainBaseActivity.LOCATION_UPDATE_INTENT";
    public static String EXTRA_LAT = "com.garrevik.android.activity.MainBaseActivity.EXTRA_LAT";
    public static String EXTRA_LON = "com.garrevik.android.activity.MainBaseActivity.EXTRA_LON";

    private ScreenTurnedOffReceiver mScreenTurnedOffReceiver;

    // Keep track of Location permission request dialog
    private AlertDialog mAlertDialog;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// ON FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Balanced power, 10 s interval with updates allowed as often as 1 s. onLocationChanged
        // removes updates after the first fix, so this acts as a one-shot request.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10000)         // 10 seconds, in milliseconds
                .setFastestInterval(1000); // 1 second, in milliseconds

        mScreenTurnedOffReceiver = new ScreenTurnedOffReceiver();
        IntentFilter screenTurnedOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mScreenTurnedOffReceiver, screenTurnedOffFilter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // After the screen has been off, the activity is finished and restarted with the same
        // intent. The flag is cleared first so the new instance does not loop.
        if (ScreenTurnedOffReceiver.hasScreenTurnedOff()) {
            Timber.d("*** Screen was off, reload activity.");
            ScreenTurnedOffReceiver.clearStatus();
            // Finish and recreate activity!
            finish();
            startActivity(getIntent());
        } else {
            if (pageTracker != null)
                pageTracker.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pageTracker != null)
            pageTracker.pause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are only removed while connected; removing them on a disconnected client would
        // fail.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        if (mScreenTurnedOffReceiver != null)
            unregisterReceiver(mScreenTurnedOffReceiver);

        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        closePageTracker();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_RESOLVE_ERROR is shared by the resolution activity and the error dialog. Either
        // result ends resolving, and a reconnect is tried only on RESULT_OK.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// PERMISSION request functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only the single coarse-location request is handled here. An empty grantResults (a
        // cancelled request) is treated as a denial.
        if (requestCode == LOCATION_REQUEST_CODE) {

            SharedPreferences.Editor prefsEditor = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .edit();

            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission has been granted. Try to initiate location service again
                mGoogleApiClient.connect();

                Toast.makeText(this, R.string.location_permission_granted,
                        Toast.LENGTH_SHORT).show();

            } else {
                // Permission request was denied.
                // Once user denies permission, change the preference.
                prefsEditor.putBoolean("pref_permission_allow_locatoin", false);
                prefsEditor.apply();
                Toast.makeText(this, R.string.location_permission_denied,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///  Google API callback methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle connectionHint) {
        // We are missing location permissions here!
        if (ActivityCompat.checkSelfPermission(MainBaseActivity.this, Manifest.permission
                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            // Simply return and wait for user to change permission settings via settings
            return;
        }

        // Try to get the last known location
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        // If no location found
        if (mLastLocation == null) {
            Timber.d("*** onConnected: Not found the last location, ask location update");
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } else {
            // We found last known location, reuse it!
            Timber.d("*** onConnected: Found the last location, reuse it: %s",
                    mLastLocation.toString());
            sendLocationUpdateBroadcast();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("*** onConnectionSuspended: %s", String.valueOf(cause));
    }

    /**
     * Called when {@code mGoogleApiClient} cannot connect to Google Play services.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.d("*** onConnectionFailed: %s", connectionResult.toString());
        // Not resolving already the error
        if (mResolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                mResolvingError = true;
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            showErrorDialog(connectionResult.getErrorCode());
            mResolvingError = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Timber.d("*** onLocationChanged: Save the current location and remove location update.");
        // Stops updates after the first fix, so location is fetched once per connection.
        mLastLocation = location;
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        sendLocationUpdateBroadcast();
    }

    private void sendLocationUpdateBroadcast() {
        // Stores the location in LocationManager before broadcasting, so receivers of the
        // broadcast can rely on it. Latitude and longitude go out as doubles.
        if (mLastLocation != null) {
            LocationManager
                    .getInstance()
                    .setCurrentLocation(mLastLocation);

            LocationManager
                    .getInstance()
                    .preloadGeoLocation();

            Intent intent = new Intent(LOCATION_UPDATE_INTENT);
            intent.putExtra(EXTRA_LAT, mLastLocation.getLatitude());
            intent.putExtra(EXTRA_LON, mLastLocation.getLongitude());
            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Fragment for handling Google API error dialogs
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        mResolvingError = false;
        Toast.makeText(this, R.string.weather_google_play_services_needed,
                Toast.LENGTH_LONG).show();
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            // Passes REQUEST_RESOLVE_ERROR so a fix started from the dialog ends up in
            // onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity may already be gone when the dialog is dismissed, for example during
            // teardown, so this guards against null.
            if (this.getActivity() != null) {
                ((MainBaseActivity) getActivity()).onDialogDismissed();
            }
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// CLASS FUNCTIONS
////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private PageTracker pageTracker = null;

    protected void setPageTracker(PageTracker pageTracker) {

        // The previous tracker is closed before it is replaced, so only one tracker is open at a
        // time.
        closePageTracker();

        this.pageTracker = pageTracker;
    }

    protected void closePageTracker() {

        if (pageTracker == null) {
            return;
        }

        // pageTracker is only cleared if close succeeds. After an IOException the old reference
        // stays.
        try {
            pageTracker.close();
            pageTracker = null;
        } catch (IOException e) {
            Timber.d("*** Failed to close Welredor PageTracker.");
        }
    }

    /**
     * Ask and start location permission.
     *
     */
    public void startLocationService() {
        // A stored false (user denied before) stops all further prompts. Missing means allowed.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        boolean wantsUpdates = sharedPref.getBoolean(
                "pref_permission_allow_locatoin", true);

        // User has set no location update
        if (!wantsUpdates)
            return;

        // Check if we have location permission

        if (ActivityCompat.checkSelfPermission (this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // User has previously accepted this permission.
            // Ask Google Api Client to connect and try to get current location
            mGoogleApiClient.connect();
        } else {
            // Ask permission
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Käyttöoikeus");
            builder.setMessage(R.string.permission_location_rationale);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The system permission request starts only after the user taps OK on the
                    // rationale. The result comes back in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(MainBaseActivity.this,
                            new String[] {
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            }, LOCATION_REQUEST_CODE);
                }
            });

            // Show the created dialog
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    public void updateLaunchDateAndCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 0 means never recorded; only the first launch date is written, later launches keep it.
        if (prefs.getLong("review_first_launch_date", 0) == 0) {
            // store first launch date
            prefs.edit().putLong("review_first_launch_date", new Date().getTime()).apply();
        }

        // update launch count
        int launchCount = prefs.getInt("review_launch_count", 0);
        prefs.edit().putInt("review_launch_count", launchCount + 1).apply();
    }

    public void showReviewPopupIfNecessary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // if a review has already been requested, do nothing
        long lastReviewDate = prefs.getLong("review_last_review_date", 0);
        // The key holds a timestamp, and any value above 0 means the review was already requested.
        // The prompt is shown at most once per install.
        if (lastReviewDate > 0) return;

        int launchCount = prefs.getInt("review_launch_count", 0);
        long dateOfFirstLaunch = prefs.getLong("review_first_launch_date", 0);

        // set limitations
        boolean launchCountReached = launchCount >= 5;
        // how long the user must have had the app installed to request a review
        boolean daysElapsed = dateOfFirstLaunch + DateUtils.WEEK_IN_MILLIS <= new Date().getTime();

        // Either condition is enough: 5 launches, or 7 days since first launch.
        if (launchCountReached || daysElapsed) {
            // remember last review date
            prefs.edit().putLong("review_last_review_date", new Date().getTime()).apply();

            // launch the review
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // The review flow is only launched when obtaining ReviewInfo succeeded.
                    // Failures are silently ignored.
                    manager.launchReviewFlow(this, reviewInfo);
                }
            });
        }
    }
}
