// Stand-in for Play Core's ReviewManagerFactory (com.google.android.play.core.review; Play Core 1.x
// is not served).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
