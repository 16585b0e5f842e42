// Stand-in for Play Core's ReviewManager (com.google.android.play.core.review; Play Core 1.x is not
// served): an app-store stand-in whose review flow succeeds without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import timber.log.Timber;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Timber.d("In-app review flow launched");
        return new Task<>(null);
    }
}
