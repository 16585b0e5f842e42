package com.garrevik.android.model;

/**
 * Success body of the profile, feedback and password-reset calls. No key is read; callers only
 * need a body to be present.
 */
public class GenericResponse {
}
