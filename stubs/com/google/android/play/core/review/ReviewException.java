// Stand-in for the Play in-app review library's ReviewException: why a review flow failed.
package com.google.android.play.core.review;

public class ReviewException extends RuntimeException {
    /** The Play Store is not there to ask. */
    public static final int PLAY_STORE_NOT_FOUND = -1;
    public final int errorCode;

    public ReviewException(int errorCode) {
        super("Review error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
