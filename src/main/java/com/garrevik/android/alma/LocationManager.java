/*
 * Keeps one shared instance that holds a device location set by callers and a cached city and
 * region guessed from it. loadGeoLocation answers from the cache when both strings are set.
 * Otherwise, if a location has been set, it sends a GraphQL point-location query with the latitude
 * and longitude, stores the returned city and state, and reports through GeoLocationCallback.
 * setCurrentLocation must run before a lookup can succeed, and a new location alone does not clear
 * the cache; only reloadGeoLocation does.
 */
package com.garrevik.android.alma;

import android.location.Location;

import com.garrevik.android.Constants;
import com.garrevik.android.GetPointLocationQuery;
import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import timber.log.Timber;

public class LocationManager {

    /**
     * Created on the first getInstance call; every later call returns the same object and its
     * cached values.
     */
    private static LocationManager INSTANCE;

    private Location currentLocation;
    private String locationApproximationCity;
    private String locationApproximationRegion;

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocationManager();
        }

        return INSTANCE;
    }

    /**
     * Fills the cache ahead of time; the result is dropped, so a failure here is silent and the
     * next load simply queries again.
     */
    public void preloadGeoLocation() {
        loadGeoLocation(new GeoLocationCallback() {
            @Override
            public void onSucceed(String city, String region) {
                // Do nothing.
            }

            @Override
            public void onFailure() {
                // Do nothing.
            }
        });
    }

    /**
     * Clearing both strings makes the cache check in loadGeoLocation fail, which forces a new
     * query for the current location.
     */
    public void reloadGeoLocation(GeoLocationCallback callback) {
        locationApproximationCity = null;
        locationApproximationRegion = null;

        loadGeoLocation(callback);
    }

    /**
     * The callback may run at once, on a cache hit or with no location, or later from the query's
     * callback. Each path here calls exactly one of onSucceed or onFailure.
     */
    public void loadGeoLocation(GeoLocationCallback callback) {
        Timber.d("*** loadGeoLocation");
        // Both strings must be set; with only one of them non-null the query runs again.
        if (locationApproximationCity != null && locationApproximationRegion != null) {
            callback.onSucceed(locationApproximationCity, locationApproximationRegion);
            return;
        }

        if (currentLocation == null) {
            Timber.d("*** LocationManager: loadGeoLocation: No location found.");
            callback.onFailure();
            return;
        }

        // A new client is built for each query, pointed at the geo API URL in Constants.
        ApolloClient apolloClient = ApolloClient.builder().serverUrl(Constants.GEO_API).build();

        // getLatitude and getLongitude return primitive doubles, so both inputs always carry a
        // value.
        apolloClient.query(new GetPointLocationQuery(Input.fromNullable(currentLocation
                .getLatitude()), Input.fromNullable(currentLocation.getLongitude())))
                .enqueue(new ApolloCall.Callback<GetPointLocationQuery.Data>() {
                    @Override
                    public void onResponse(Response<GetPointLocationQuery.Data> response) {
                        // An error reply leaves any earlier cache untouched and is reported as a
                        // failure.
                        if (response.hasErrors()) {
                            Timber.d("*** LocationManager: loadGeoLocation: " +
                                    "Failed to call Alma geo API.");
                            callback.onFailure();
                        } else {
                            // A missing data, point-location or location object throws here and is
                            // reported as a failure, not passed on as a null.
                            try {
                                // city or state may come back null. Both are still cached and
                                // passed to onSucceed, and because the cache needs both to be
                                // non-null, the next load queries again.
                                locationApproximationCity =
                                        response.getData().getPointLocation().location().city();
                                locationApproximationRegion =
                                        response.getData().getPointLocation().location().state();

                                Timber.d("*** LocationManager: loadGeoLocation: city: %s " +
                                                "region: %s",
                                        locationApproximationCity,
                                        locationApproximationRegion);
                            } catch (Exception e) {
                                Timber.d("*** LocationManager: loadGeoLocation: " +
                                        "Failed to call Alma geo API.");
                                callback.onFailure();
                                return;
                            }
                            // Outside the try, so an exception of the caller's own is not taken
                            // for a failed lookup.
                            callback.onSucceed(locationApproximationCity,
                                    locationApproximationRegion);
                        }
                    }

                    // Called for network or parsing failures rather than for error replies.
                    @Override
                    public void onFailure(ApolloException e) {
                        Timber.d("*** LocationManager: loadGeoLocation: " +
                                "Failed to call Alma geo API: %s", e.getLocalizedMessage());
                        callback.onFailure();
                    }
                });
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public String getLocationApproximationCity() {
        return locationApproximationCity;
    }

    public String getLocationApproximationRegion() {
        return locationApproximationRegion;
    }

    public interface GeoLocationCallback {
        void onSucceed(String city, String region);
        void onFailure();
    }

}
