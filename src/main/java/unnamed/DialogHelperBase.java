package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Base of the scene and pattern copy dialogs: the activity they open on, the engine they edit,
 * the progress display of their background copies and the listener told when the screen's own
 * dialog is to close.
 */
public class DialogHelperBase {
  /**
   * Told when a copy begins, so the screen that opened the dialog closes its own menu.
   */
  public static interface OnDoneListener {
    public void onDone();
  }

  public final GprdBaseActivity activity;
  public final SynthPanelController editor;
  public final ProgressTimer progressTimer;
  public OnDoneListener listener;

  public DialogHelperBase(GprdBaseActivity activity, ProgressTimer progressTimer, OnDoneListener listener) {
    this.activity = activity;
    this.editor = AppContext.engine;
    this.progressTimer = progressTimer;
    this.listener = listener;
  }

  public Resources getResources() {
    return activity.getResources();
  }

  /**
   * The screen that made the helper is going: no done notice reaches it any more.
   */
  public void close() {
    listener = null;
  }

  public void hideDialog() {
    if (listener != null)
      listener.onDone();
  }

  public static void hideView(View view) {
    view.setVisibility(View.GONE);
  }

  /**
   * Header texts of the dialog layouts get the app's typeface.
   */
  public static void prepareView(View view) {
    ((TextView) view).setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
  }

  public String getRowLabel(int row) {
    return ViewUtil.getSceneName(row);
  }

  /**
   * The track and pattern slot a copy starts from, as the screens name it.
   */
  public String describePosition(int index, int group, int slot, Resources res) {
    return BaseScreen.buildLabel(index, group, slot, res);
  }

  /**
   * The copy destinations, in the order CopyOptionsClickListener takes them: the source position
   * (then tap the target), all slots, chosen slots, chosen banks of 16 slots.
   */
  public String[] getItems() {
    Resources res = getResources();
    return new String[] {res.getString(R.string.copyDestSource), res.getString(R.string.copyDestAll),
        res.getString(R.string.copyDestSteps), res.getString(R.string.copyDestPatterns)};
  }

  public String stepLabel(int slot) {
    return ViewUtil.patternLabel(slot);
  }

  public String patternLabel(int bank) {
    return ViewUtil.bankLabel(bank);
  }
}
