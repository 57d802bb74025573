/*
 * Decides when to show the Play in-app review prompt, and runs the request and launch flow. Happy
 * moments are counted, kept in the static pendingMoments until flushed, and persisted in
 * PreferenceStore along with the last prompt timestamp and the number of prompts shown. Each
 * recordMoment* entry point first seeds the stored state, then either flushes the count or calls
 * requestReviewFlow2. That method fetches a ReviewInfo into a static field and starts delayedTask,
 * whose callback clears it again. promptReview launches the flow with that ReviewInfo once
 * shouldPrompt passes, and on completion resets the count, stamps the time and increments the
 * prompt count.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.jalvilix.android.common.activity.AbsActivity;

public class ReviewPrompter {
  public static final long firstPromptDelayMs = 604800000L;  // one week in millis
  public static final long repeatPromptDelayMs = 3024000000L; // five weeks in millis
  /**
   * 5 × 1000 × 60 = 300000 ms, which is five minutes.
   */
  public static final int reviewTimeoutMs = 5 * 1000 * 60; // the fetched review info is dropped after this delay

  public ReviewManager reviewManager;
  /**
   * Static, so it is shared by every instance. Null means nothing is fetched: requestReviewFlow2
   * sets it, and the delayedTask callback and a completed launch clear it.
   */
  public static ReviewInfo reviewInfo;
  /**
   * Both -1 and 0 mean nothing is pending, because hasPendingMoments tests for > 0.
   */
  public static int pendingMoments = -1; // happy moments not yet written to the preferences
  public static ChannelBank delayedTask; // clears the fetched review info when it was not used in time
  public Activity activity;

  public static void scheduleRequest() {
    startDelayedTask();
  }

  /**
   * A second fetch restarts the existing task instead of creating another one, so at most one task
   * is held in the field.
   */
  public static void startDelayedTask() {
    if (delayedTask != null) {
      delayedTask.restart();
    } else {
      delayedTask = new ChannelBank(reviewTimeoutMs, 1, new EffectBank() {
        @Override
        public void execute() {
          // cancelDelayedTask nulls the field, so a callback that runs after a cancel leaves
          // reviewInfo alone.
          if (delayedTask == null) {
            return;
          }
          reviewInfo = null;
          delayedTask = null;
        }
      });
    }
  }

  /**
   * promptReview calls this before launching, so the fetched info is not dropped while the flow is
   * running.
   */
  public static void cancelDelayedTask() {
    if (delayedTask != null) {
      delayedTask.cancel();
      delayedTask = null;
    }
  }

  public static boolean hasPendingMoments() {
    return pendingMoments > 0;
  }

  public static Activity getActivity(ReviewPrompter rp) {
    return rp.activity;
  }

  public static ReviewManager getReviewManager(ReviewPrompter rp) {
    return rp.ensureReviewManager();
  }

  public static void clearPendingMoments() {
    pendingMoments = -1;
  }

  public ReviewPrompter(AbsActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns true only when runAtSuccess is set and requestReviewFlow2 reached its request branch;
   * the prompt itself then follows asynchronously from that request's listener. Otherwise the
   * count is persisted and false is returned.
   */
  public boolean recordMomentAndPrompt(int happyMoments, boolean runAtSuccess) {
    if (isUnavailable()) {
      return false;
    }
    initPromptStateIfNeeded();

    pendingMoments = computeMomentCount(happyMoments);
    if (runAtSuccess) {
      return requestReviewFlow2(true);
    }
    flushPendingMoments();
    return false;
  }

  /**
   * Fetches review info without prompting. If a fetch starts, or if shouldPrompt fails, the new
   * count stays in pendingMoments and is not yet saved.
   */
  public void recordMoment(int happyMoments) {
    if (isUnavailable()) {
      return;
    }
    initPromptStateIfNeeded();

    pendingMoments = computeMomentCount(happyMoments);
    requestReviewFlow2(false);
  }

  /**
   * Persists the new count without any review request.
   */
  public void recordMomentSilently(int happyMoments) {
    if (isUnavailable()) {
      return;
    }
    initPromptStateIfNeeded();

    pendingMoments = computeMomentCount(happyMoments);
    flushPendingMoments();
  }

  /**
   * Adds to the pending count when there is one, else to the stored one: 12 pending plus 3
   * gives 15. Stored 17 plus 5 gives 19, not 22.
   */
  public final int computeMomentCount(int happyMoments) {
    int ret = getHappyMoments(true) + happyMoments;
    if (ret > 19) { // capped at 19
      ret = 19;
    }
    return ret;
  }

  /**
   * Seeds the stored state on first use, so the first prompt waits firstPromptDelayMs from this
   * moment and not from install.
   */
  public final void initPromptStateIfNeeded() {
    // start counting from the first recorded moment,
    // this ensures that user doesn't get prompted right after the app's launched
    long lastPromptTimestamp = getLastPromptTimestamp();
    getHappyMoments(true);
    // The getters return 0 when the activity is unavailable or the preferences throw, so those
    // cases also land here.
    if (getPromptCount() == 0 && lastPromptTimestamp == 0)
    {
      saveLastPromptTimestamp(System.currentTimeMillis());
      saveHappyMoments(0);
      savePromptCount(0);
    }
  }

  /**
   * Writes only a positive count, then resets the pending value to -1.
   */
  public void flushPendingMoments() {
    if (hasPendingMoments()) {
      saveHappyMoments(pendingMoments);
      clearPendingMoments();
    }
  }

  /**
   * When flush is true and a count is pending, the in-memory value is returned instead of the
   * stored one. Returns 0 when unavailable or on any exception.
   */
  public int getHappyMoments(boolean flush) {
    if (isUnavailable()) {
      return 0;
    }
    try {
      if (flush && hasPendingMoments()) {
        return pendingMoments;
      }
      PreferenceStore.PreferencesAccess psLocal = PreferenceStore.get(activity);
      return psLocal.getInt("nrOfHappyMoments", 0);
    } catch (Exception e) {
      return 0;
    }
  }

  public long getLastPromptTimestamp() {
    if (isUnavailable()) {
      return 0;
    }
    try {
      PreferenceStore.PreferencesAccess psLocal = PreferenceStore.get(activity);
      return psLocal.getLong("lastReviewPromptTimestamp", 0);
    } catch (Exception e) {
      return 0;
    }
  }

  public int getPromptCount() {
    if (isUnavailable()) {
      return 0;
    }
    try {
      PreferenceStore.PreferencesAccess psLocal = PreferenceStore.get(activity);
      return psLocal.getInt("nrOfReviewPrompts", 0);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Every preference accessor and entry point returns early on this, so after release() they all
   * do nothing.
   */
  public boolean isUnavailable() {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return true;
    }
    return false;
  }

  /**
   * Example: with promptCount 0, a stamp eight days old (691200000 > 604800000) and 14 moments,
   * this returns true. With promptCount 1, more than 3024000000 ms must have passed. Fewer than 14
   * moments always fails.
   */
  public final boolean shouldPrompt() {
    long lastPromptTimestamp = getLastPromptTimestamp();
    int happyMoments = getHappyMoments(true);
    int promptCount = getPromptCount();

    long promptDelay = firstPromptDelayMs;
    if (promptCount != 0) {
      promptDelay = repeatPromptDelayMs;
    }
    return ((System.currentTimeMillis() - lastPromptTimestamp > promptDelay) && (happyMoments >= 14));
  }


  /**
   * Only instance fields are cleared; the static reviewInfo, pendingMoments and delayedTask keep
   * their values.
   */
  public void release() {
    reviewManager = null;
    activity = null;
  }


  /**
   * Created lazily, and nulled after each completed launch, so the next request builds a new
   * manager.
   */
  public final ReviewManager ensureReviewManager() {
    if (reviewManager == null) {
      reviewManager = ReviewManagerFactory.create(activity);
    }
    return reviewManager;
  }

  /**
   * Returns silently when nothing is fetched or the conditions fail. The launch is posted to the
   * UI thread, and runtime exceptions from posting or launching are swallowed.
   */
  public void promptReview(Callback callback) {
    if (isUnavailable()) {
      return;
    }
    flushPendingMoments();

    if (reviewInfo == null || !shouldPrompt()) {
      return;
    }
    // Stops the drop timer so reviewInfo stays set until the flow completes.
    cancelDelayedTask();
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Task<Void> flow = getReviewManager(ReviewPrompter.this).launchReviewFlow(ReviewPrompter.this.getActivity(ReviewPrompter.this), reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                // whatever the outcome, the counting starts over
                saveHappyMoments(0);
                saveLastPromptTimestamp(System.currentTimeMillis());
                // Read, then write plus one: after the first prompt the count is 1, so later
                // prompts use repeatPromptDelayMs.
                savePromptCount((getPromptCount() + 1));
                if (callback != null) {
                  callback.onComplete();
                }
                // Cleared after the callback has run, so the next cycle must fetch new info.
                reviewInfo = null;
                reviewManager = null;
              }
            });
          } catch (RuntimeException e) {
          }
        }
      });
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Fetches only when no info is held and shouldPrompt passes, and returns true whenever that
   * branch is taken, even if the request call throws.
   */
  public final boolean requestReviewFlow2(boolean prompt) { // requests the flow
    if (isUnavailable()) {
      return false;
    }
    if ((reviewInfo == null && shouldPrompt())) {
      try {
        Task<ReviewInfo> request = ensureReviewManager().requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
          @Override
          public void onComplete(Task<ReviewInfo> task) {
            // On success the info is stored, the drop timer is started or restarted, and the
            // prompt follows at once if it was asked for.
            if (task.isSuccessful()) {
              reviewInfo = task.getResult();
              scheduleRequest();
              if (prompt) {
                promptReview(null);
              }
            } else {
              try {
                int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
              } catch (RuntimeException ignored) {
              }
            }
          }
        });
      } catch (RuntimeException ignored) {
      }
      return true;
    }

    // No fetch was started; the pending count is persisted only on the prompting path.
    if (prompt) {
      flushPendingMoments();
    }
    return false;
  }

  /**
   * Each save method opens an editor, writes its single key and saves it, ignoring any failure;
   * the keys match those read by the getters.
   */
  public void saveHappyMoments(int happyMoments) {
    if (isUnavailable()) {
      return;
    }
    try {
      PreferenceStore.PreferencesAccess.Editor preferenceEditorLocal = PreferenceStore.get(activity).edit();
      preferenceEditorLocal.putInt("nrOfHappyMoments", happyMoments);
      preferenceEditorLocal.save();
    } catch (Exception e) {
    }
  }

  public void saveLastPromptTimestamp(long timestamp) {
    if (isUnavailable()) {
      return;
    }
    try {
      PreferenceStore.PreferencesAccess.Editor preferenceEditorLocal = PreferenceStore.get(activity).edit();
      preferenceEditorLocal.putLong("lastReviewPromptTimestamp", timestamp);
      preferenceEditorLocal.save();
    } catch (Exception e) {
    }
  }

  public void savePromptCount(int promptCount) {
    if (isUnavailable()) {
      return;
    }
    try {
      PreferenceStore.PreferencesAccess.Editor preferenceEditorLocal = PreferenceStore.get(activity).edit();
      preferenceEditorLocal.putInt("nrOfReviewPrompts", promptCount);
      preferenceEditorLocal.save();
    } catch (Exception e) {
    }
  }
}
