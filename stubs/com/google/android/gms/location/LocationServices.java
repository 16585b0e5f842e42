// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), whose
// client library only talks to the Google Play services app, which these machines lack.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
