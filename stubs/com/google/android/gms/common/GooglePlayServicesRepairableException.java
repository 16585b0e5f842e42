// Stand-in for Google Play services' GooglePlayServicesRepairableException
// (com.google.android.gms.common); the stand-in services are always available, so it is never
// thrown.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
