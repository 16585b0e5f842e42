package com.garrevik.android.model;

/**
 * Body of the app-versions call, which nothing calls; no key is read.
 */
public class VersionUpInfo {
}
