// Stand-in for Play Core's ReviewManager (Play Core is not served by Maven Central). The store's
// review service is not rebuilt: ReviewManagerFactory hands out a manager whose flow completes at
// once without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
