// Stand-in for the Play in-app review library's ReviewManagerFactory. There is no Play Store here:
// every review request fails with PLAY_STORE_NOT_FOUND, so no review flow is ever launched.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<ReviewInfo>(null, new ReviewException(ReviewException.PLAY_STORE_NOT_FOUND));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                return new Task<Void>(null, new ReviewException(ReviewException.PLAY_STORE_NOT_FOUND));
            }
        };
    }
}
