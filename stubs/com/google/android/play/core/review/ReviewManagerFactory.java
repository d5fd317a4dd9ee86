// Stand-in for Play Core's ReviewManagerFactory (Play Core is not served by Maven Central): its
// manager answers every request with a successful task and shows no review dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                // This stub ignores the context and succeeds at once, whereas Play Core's request
                // is asynchronous and can fail.
                return Task.completed(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Task.completed(null);
            }
        };
    }
}
