// Stand-in for Play Core's ReviewInfo (com.google.android.play.core.review; Play Core 1.x is not
// served): the go-ahead for one in-app review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
