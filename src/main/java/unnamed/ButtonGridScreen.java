/*
 * Builds a grid of 6, 12 or 24 slot buttons inside a container view, and wires up the mode button
 * and page-select dialog that sit beside it. attachToGroup does the first build. After that,
 * RefreshHandler rebuilds the grid each time it receives a message, reaching the screen through a
 * weak reference. Each rebuild inflates a fresh layout and recycles the button and tooltip views
 * of the previous grid by id. It then creates one Knob per position with its label and state
 * drawables, disables positions past the instrument count, and hands the array to the shared
 * settings object. The mode button either advances the page directly or opens the dialog,
 * depending on a global flag, and both paths change the page through settings.setPage2.
 */
package unnamed;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Abstract, so a subclass has to be instantiated. The fields used here but not declared here
 * (settings, activity, infoDialog, screenMode) are inherited.
 */
public abstract class ButtonGridScreen extends InstrumentSetupBase {
   /**
    * Created once in the constructor and later handed to the mode button state in
    * setupSettingsButtons, so messages sent through that reference reach
    * RefreshHandler.handleMessage and rebuild this screen's grid.
    */
   public final Handler handler;

   /**
    * The handler is created here rather than lazily, so it already exists when
    * setupSettingsButtons copies it into the mode button state during attachToGroup.
    */
   public ButtonGridScreen(GprdBaseActivity activity, int order) {
      super(activity, order);
      this.handler = new RefreshHandler(this);
   }

   // Rebuilds the button grid on request; holds the screen only weakly.
   public static class RefreshHandler extends BaseHandler {
      /**
       * Declared as a raw WeakReference, so get() returns Object and handleMessage must cast it
       * back to ButtonGridScreen. Once the screen has been collected, get() returns null.
       */
      public final WeakReference activityRef;

      public RefreshHandler(ButtonGridScreen owner) {
         this.activityRef = new WeakReference(owner);
      }

      @Override
      public void handleMessage(Message msg) {
         // Any message, whatever its what or arguments, triggers a full rebuild. A null owner
         // means the screen has already been collected, and the message is simply dropped.
         ButtonGridScreen owner = (ButtonGridScreen)this.activityRef.get();
         if (owner != null) {
            // A NullPointerException thrown anywhere in the rebuild is caught and ignored, so it
            // never propagates out of the message loop, and the request is not retried.
            try {
               owner.rebuildButtonGrid();
            } catch (NullPointerException ignored) {
            }
         }

      }
   }

   /**
    * Wires one row of the page-select dialog: the button with the given id inside aView selects
    * page number page. Clicking it sets that page on settings and then dismisses the shared
    * dialog.
    */
   private void setupDialogButton(int id, final int page, View aView, final Dialog anAlertDialog) {
      CustomButton optionButton = (CustomButton)aView.findViewById(id);
      // The three-state background uses the on image for the first and third states and the off
      // image for the second, and the text colours on the next line follow the same first/third
      // pairing.
      optionButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
      optionButton.setTextColors(AppFlags.textColors[0], AppFlags.pressedTextColors[0], AppFlags.textColors[0]);
      optionButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      optionButton.setUseDefaultPaddingX(true);
      // The option is chosen by comparing settings.pageSize with page. A match disables the button
      // and installs no listener, so that entry cannot be clicked at all.
      if (this.settings.pageSize == page) {
         optionButton.setEnabled(false);
      } else {
         optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The page is set before the dismiss, so the settings change happens while the
               // dialog is still showing.
               ButtonGridScreen.this.settings.setPage2(page);
               anAlertDialog.dismiss();
            }
         });
      }

   }

   /**
    * Creates the Knob for one grid position. It first releases the view with the same ids in the
    * previous grid, if any. It then configures the new button found in rootview, attaches the
    * tooltip label and loads every state drawable. The returned Knob has no background yet;
    * rebuildButtonGrid picks off or disabled afterwards.
    */
   public final Knob buildButtonState(View rootview, View lastview, int buttonid, int tipid, String sb) {
      int k;
      // The Knob constructor argument depends only on the global grid size: 6 gives 42, 12 gives
      // 31, and any other value, including 24, gives 21.
      switch (AppFlags2.gridSize) {
         case 6: k = 42;
            break;
         case 12: k = 31;
            break;
         default: k = 21;
      }

      Knob button = new Knob(k);
      // lastview is the previous grid's root and is null on the first build. The old button and
      // tooltip that share this position's ids are recycled before the new button is registered,
      // so each id has at most one registered view at a time.
      if (lastview != null) {
         View last = lastview.findViewById(buttonid);
         if (last != null) {
            this.recycleView(last);
         }

         DynamicSolidTwWithToolTip tip = (DynamicSolidTwWithToolTip)lastview.findViewById(tipid);
         if (tip != null) {
            tip.recycle();
         }
      }

      // Looked up in the freshly inflated layout, not the old one. The cast assumes the layout
      // declares a CustomPaddingButton under this id.
      CustomPaddingButton slotButton = (CustomPaddingButton)rootview.findViewById(buttonid);
      this.registerView(slotButton);
      // The button does not change its own look when pressed, because its background is set
      // explicitly from the Knob's drawables.
      slotButton.setPressedStateAware(false);
      slotButton.setCustomTextBoxFactor(0.36F);
      // The label sits in the top-left corner, offset
      // by the padding factors below.
      slotButton.setGravity(Gravity.TOP|Gravity.LEFT);
      slotButton.setTopPaddingFactor(0.085F);
      slotButton.setLeftPaddingFactor(0.105F);
      slotButton.setText(sb);
      // The Knob keeps direct references to the button and its tooltip label. rebuildButtonGrid
      // and settings work through these fields rather than looking the views up again.
      button.button = slotButton;
      button.label = (DynamicSolidTwWithToolTip)rootview.findViewById(tipid);
      // setupToolTip wraps the label, and the wrapper it returns is stored alongside the label
      // itself.
      button.labelWrapper = this.setupToolTip(button.label, 0);
      button.labelColor = ViewUtil.trackColor(0);
      // The plain states each get one image. The playSound variants below pair the playsound image
      // with one plain state through twoState, giving a drawable for every combination settings
      // may need to show.
      button.playSoundDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
      button.disabledDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null);
      button.offDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
      button.onDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
      button.soloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
      button.muteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
      button.onAndSoloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_solo.9.png"), null);
      button.onAndMuteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_mute.9.png"), null);
      button.playSoundOffDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
      button.playSoundOnDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
      button.playSoundSoloDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
      button.playSoundMuteDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
      button.playSoundOnAndSoloDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
      button.playSoundOnAndMuteDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);
      return button;
   }

   /**
    * Called from attachToGroup and from RefreshHandler. Does nothing when resources are
    * unavailable. Otherwise it swaps the container's child for a new grid sized by
    * AppFlags2.gridSize and binds the new Knobs to settings.
    */
   public void rebuildButtonGrid() {
      Resources res = this.getResources();
      // With no resources the method returns before touching the container, leaving the old grid
      // and its bindings in place.
      if (res != null) {
         ViewGroup parent = (ViewGroup)this.findView(ResourceIds2.gridContainer);
         View last = null;
         // Only the container's first child is treated as the previous grid. Its views are still
         // found by id during the builds below, because removeAllViews runs only after every build
         // and clear call.
         if (parent.getChildCount() > 0) {
            last = parent.getChildAt(0);
         }

         LayoutInflater controlsInflater = LayoutInflater.from(this.activity);
         int count = AppFlags2.gridSize;
         View controlsView = null;
         // The array length equals gridSize, and each branch below fills exactly that many
         // entries: 6, 12 or 24.
         Knob[] buttons = new Knob[count];
         switch (count) {
            case 6:
               controlsView = controlsInflater.inflate(LayoutIds.gridOf6, null);
               // Picks which six labels to show: bankOffset 1 gives labels 7 to 12, 2 gives 13 to
               // 18, 3 gives 19 to 24, and any other value gives 1 to 6. Each label is the label
               // string passed through the shared format string.
               switch (this.settings.bankOffset) {
                  case 1:
                     buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel7)));
                     buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel8)));
                     buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel9)));
                     buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel10)));
                     buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel11)));
                     buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel12)));
                     break;
                  case 2:
                     buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel13)));
                     buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel14)));
                     buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel15)));
                     buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel16)));
                     buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel17)));
                     buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel18)));
                     break;
                  case 3:
                     buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel19)));
                     buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel20)));
                     buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel21)));
                     buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel22)));
                     buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel23)));
                     buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel24)));
                     break;
                  default:
                     buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel1)));
                     buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel2)));
                     buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel3)));
                     buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel4)));
                     buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel5)));
                     buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel6)));
               }

               // The six-button layout has no ids 7 to 24, so buildButtonState never recycles
               // those. They are released here in case the previous grid was a 12 or 24 layout. A
               // null last or a missing id makes each call a no-op.
               this.clearButtonAndTip(last, ResourceIds2.gridButton7, ResourceIds2.gridTip7);
               this.clearButtonAndTip(last, ResourceIds2.gridButton8, ResourceIds2.gridTip8);
               this.clearButtonAndTip(last, ResourceIds2.gridButton9, ResourceIds2.gridTip9);
               this.clearButtonAndTip(last, ResourceIds2.gridButton10, ResourceIds2.gridTip10);
               this.clearButtonAndTip(last, ResourceIds2.gridButton11, ResourceIds2.gridTip11);
               this.clearButtonAndTip(last, ResourceIds2.gridButton12, ResourceIds2.gridTip12);
               this.clearButtonAndTip(last, ResourceIds2.gridButton13, ResourceIds2.gridTip13);
               this.clearButtonAndTip(last, ResourceIds2.gridButton14, ResourceIds2.gridTip14);
               this.clearButtonAndTip(last, ResourceIds2.gridButton15, ResourceIds2.gridTip15);
               this.clearButtonAndTip(last, ResourceIds2.gridButton16, ResourceIds2.gridTip16);
               this.clearButtonAndTip(last, ResourceIds2.gridButton17, ResourceIds2.gridTip17);
               this.clearButtonAndTip(last, ResourceIds2.gridButton18, ResourceIds2.gridTip18);
               this.clearButtonAndTip(last, ResourceIds2.gridButton19, ResourceIds2.gridTip19);
               this.clearButtonAndTip(last, ResourceIds2.gridButton20, ResourceIds2.gridTip20);
               this.clearButtonAndTip(last, ResourceIds2.gridButton21, ResourceIds2.gridTip21);
               this.clearButtonAndTip(last, ResourceIds2.gridButton22, ResourceIds2.gridTip22);
               this.clearButtonAndTip(last, ResourceIds2.gridButton23, ResourceIds2.gridTip23);
               this.clearButtonAndTip(last, ResourceIds2.gridButton24, ResourceIds2.gridTip24);
               break;
            case 12:
               controlsView = controlsInflater.inflate(LayoutIds.gridOf12, null);
               // Only two label sets exist for twelve buttons: bankOffset 1 gives labels 13 to 24,
               // and every other value gives 1 to 12.
               if (this.settings.bankOffset == 1) {
                  buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel13)));
                  buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel14)));
                  buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel15)));
                  buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel16)));
                  buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel17)));
                  buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel18)));
                  buttons[6] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton7, ResourceIds2.gridTip7, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel19)));
                  buttons[7] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton8, ResourceIds2.gridTip8, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel20)));
                  buttons[8] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton9, ResourceIds2.gridTip9, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel21)));
                  buttons[9] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton10, ResourceIds2.gridTip10, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel22)));
                  buttons[10] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton11, ResourceIds2.gridTip11, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel23)));
                  buttons[11] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton12, ResourceIds2.gridTip12, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel24)));
               } else {
                  buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel1)));
                  buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel2)));
                  buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel3)));
                  buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel4)));
                  buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel5)));
                  buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel6)));
                  buttons[6] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton7, ResourceIds2.gridTip7, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel7)));
                  buttons[7] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton8, ResourceIds2.gridTip8, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel8)));
                  buttons[8] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton9, ResourceIds2.gridTip9, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel9)));
                  buttons[9] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton10, ResourceIds2.gridTip10, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel10)));
                  buttons[10] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton11, ResourceIds2.gridTip11, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel11)));
                  buttons[11] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton12, ResourceIds2.gridTip12, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel12)));
               }

               // Releases ids 13 to 24, which the twelve-button layout lacks but a previous 24
               // layout had. Ids 1 to 12 were already recycled by buildButtonState.
               this.clearButtonAndTip(last, ResourceIds2.gridButton13, ResourceIds2.gridTip13);
               this.clearButtonAndTip(last, ResourceIds2.gridButton14, ResourceIds2.gridTip14);
               this.clearButtonAndTip(last, ResourceIds2.gridButton15, ResourceIds2.gridTip15);
               this.clearButtonAndTip(last, ResourceIds2.gridButton16, ResourceIds2.gridTip16);
               this.clearButtonAndTip(last, ResourceIds2.gridButton17, ResourceIds2.gridTip17);
               this.clearButtonAndTip(last, ResourceIds2.gridButton18, ResourceIds2.gridTip18);
               this.clearButtonAndTip(last, ResourceIds2.gridButton19, ResourceIds2.gridTip19);
               this.clearButtonAndTip(last, ResourceIds2.gridButton20, ResourceIds2.gridTip20);
               this.clearButtonAndTip(last, ResourceIds2.gridButton21, ResourceIds2.gridTip21);
               this.clearButtonAndTip(last, ResourceIds2.gridButton22, ResourceIds2.gridTip22);
               this.clearButtonAndTip(last, ResourceIds2.gridButton23, ResourceIds2.gridTip23);
               this.clearButtonAndTip(last, ResourceIds2.gridButton24, ResourceIds2.gridTip24);
               break;
            default:
               // The 24 layout always shows labels 1 to 24, whatever bankOffset is. No clear pass
               // follows, because all 24 ids are recycled in buildButtonState.
               controlsView = controlsInflater.inflate(LayoutIds.gridOf24, null);
               buttons[0] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton1, ResourceIds2.gridTip1, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel1)));
               buttons[1] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton2, ResourceIds2.gridTip2, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel2)));
               buttons[2] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton3, ResourceIds2.gridTip3, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel3)));
               buttons[3] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton4, ResourceIds2.gridTip4, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel4)));
               buttons[4] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton5, ResourceIds2.gridTip5, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel5)));
               buttons[5] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton6, ResourceIds2.gridTip6, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel6)));
               buttons[6] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton7, ResourceIds2.gridTip7, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel7)));
               buttons[7] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton8, ResourceIds2.gridTip8, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel8)));
               buttons[8] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton9, ResourceIds2.gridTip9, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel9)));
               buttons[9] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton10, ResourceIds2.gridTip10, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel10)));
               buttons[10] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton11, ResourceIds2.gridTip11, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel11)));
               buttons[11] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton12, ResourceIds2.gridTip12, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel12)));
               buttons[12] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton13, ResourceIds2.gridTip13, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel13)));
               buttons[13] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton14, ResourceIds2.gridTip14, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel14)));
               buttons[14] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton15, ResourceIds2.gridTip15, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel15)));
               buttons[15] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton16, ResourceIds2.gridTip16, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel16)));
               buttons[16] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton17, ResourceIds2.gridTip17, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel17)));
               buttons[17] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton18, ResourceIds2.gridTip18, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel18)));
               buttons[18] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton19, ResourceIds2.gridTip19, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel19)));
               buttons[19] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton20, ResourceIds2.gridTip20, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel20)));
               buttons[20] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton21, ResourceIds2.gridTip21, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel21)));
               buttons[21] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton22, ResourceIds2.gridTip22, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel22)));
               buttons[22] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton23, ResourceIds2.gridTip23, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel23)));
               buttons[23] = this.buildButtonState(controlsView, last, ResourceIds2.gridButton24, ResourceIds2.gridTip24, res.getString(ResourceIds4.gridLabelFormat, res.getString(ResourceIds4.gridLabel24)));
         }

         // The grid fills the container in both
         // directions. The layout was inflated without a parent, so it has no params of its own.
         controlsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         // Runs only after every lookup into last has finished. The old grid is detached in one
         // step and the new one takes its place as the first child, so the next rebuild finds it
         // at index 0.
         parent.removeAllViews();
         parent.addView(controlsView);

         // Slots past the available count are shown disabled with a placeholder label.
         for(int i = 0; i < count; ++i) {
            Knob button = buttons[i];
            // The slot index is global, not per page: the position in the grid plus one full grid
            // per bank. With gridSize 6 and bankOffset 2, position 3 maps to slot 15, and with
            // gridSize 24 and bankOffset 1 the grid covers slots 24 to 47. Only slots in the range
            // 0 to Limits.instrumentCount minus one are available.
            int slot = i + AppFlags2.gridSize * this.settings.bankOffset;
            // For example, with gridSize 12 and bankOffset 1, position 11 becomes slot 23, and it
            // is available only if Limits.instrumentCount is at least 24.
            boolean available = slot >= 0 && slot < Limits.instrumentCount;
            // The active flag and the background are both set on every Knob, so a slot that
            // becomes available again loses any earlier disabled look.
            button.setActive(available);
            View buttonView = button.button;
            if (available) {
               buttonView.setBackground(button.offDrawable);
            } else {
               buttonView.setBackground(button.disabledDrawable);
               // Replaces the formatted label that buildButtonState put on the button with a dash.
               button.setLabel("-");
            }
         }

         // settings receives the Knobs only after their active state and base background are set,
         // so anything it draws starts from that state.
         this.settings.bindStepButtons2(buttons);
      }
   }

   /**
    * Assembles the mode button state and the settings menu state from views already in the screen,
    * then passes both to bindMenuButtons. It has to run after initScreen has created those views,
    * which attachToGroup ensures.
    */
   public final void setupSettingsButtons() {
      Resources res = this.getResources();
      // The mode button's four icons reuse nine-patches from the grid's set: mute for normal, solo
      // for disabled, on for pressed and playsound for checked.
      DeferredLabelButton dbtn = new DeferredLabelButton();
      dbtn.button = (CustomButton)this.findView(ResourceIds2.modeButton);
      dbtn.button.setPressedStateAware(false);
      dbtn.button.setCustomWidthTextBoxFactor(0.35F);
      dbtn.normalIcon = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
      dbtn.disabledIcon = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
      dbtn.pressedIcon = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
      dbtn.checkedIcon = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
      // Five text strings are loaded for the mode button: normal, disabled, second, third and
      // fourth.
      dbtn.normalText = res.getString(ResourceIds4.modeNormalText);
      dbtn.disabledText = res.getString(ResourceIds4.modeDisabledText);
      dbtn.fourthText = res.getString(ResourceIds4.modeFourthText);
      dbtn.thirdText = res.getString(ResourceIds4.modeThirdText);
      dbtn.secondText = res.getString(ResourceIds4.modeSecondText);
      // Collects the menu toggle button, its three labels and the option button, each styled here
      // with backgrounds from the same image set.
      SettingsMenuState menu = new SettingsMenuState();
      menu.toggleButton = (CustomButton)this.findView(ResourceIds2.menuToggleButton);
      menu.toggleButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
      menu.toggleButton.setCustomWidthTextBoxFactor(0.35F);
      menu.toggleButton.setText(res.getString(ResourceIds4.menuToggleText));
      menu.firstLabel = res.getString(ResourceIds4.menuFirstLabel);
      menu.secondLabel = res.getString(ResourceIds4.menuSecondLabel);
      menu.thirdLabel = res.getString(ResourceIds4.menuThirdLabel);
      menu.optionButton = (CustomButton)this.findView(ResourceIds2.menuOptionButton);
      menu.optionButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
      menu.optionButton.setCustomWidthTextBoxFactor(0.35F);
      // Set last, just before binding, so the mode button state carries this screen's
      // RefreshHandler when settings receives it.
      dbtn.handler = this.handler;
      this.bindMenuButtons(dbtn, menu);
   }

   /**
    * Attaches the click behaviour first and only then hands both states to settings, so the
    * listener is already installed when settings takes over the panel.
    */
   public void bindMenuButtons(DeferredLabelButton dbtn, SettingsMenuState menu) {
      dbtn.button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // With cyclePages set, each click jumps straight to settings.nextStep() as the new
            // page and no dialog is shown. Otherwise the page is chosen through the dialog.
            if (AppFlags2.cyclePages) {
               ButtonGridScreen.this.settings.setPage2(ButtonGridScreen.this.settings.nextStep());
            } else {
               ButtonGridScreen.this.showMenuDialog();
            }

         }
      });
      this.settings.attachPanel(dbtn, menu);
   }

   /**
    * Builds the page-select content and shows the shared info dialog with five choices, pages 0 to
    * 4. If createSetupView returns null, nothing is shown.
    */
   public void showMenuDialog() {
      View layout = this.createSetupView(LayoutIds.pageSelectDialog);
      if (layout != null) {
         // All five options receive the same dialog instance, so whichever one is clicked
         // dismisses the dialog that is on screen.
         Dialog alert = this.infoDialog;
         this.setupDialogButton(ResourceIds2.pageOptionButton0, 0, layout, alert);
         this.setupDialogButton(ResourceIds2.pageOptionButton1, 1, layout, alert);
         this.setupDialogButton(ResourceIds2.pageOptionButton2, 2, layout, alert);
         this.setupDialogButton(ResourceIds2.pageOptionButton3, 3, layout, alert);
         this.setupDialogButton(ResourceIds2.pageOptionButton4, 4, layout, alert);
         // Shown only after all five buttons are configured, so the current page's entry is
         // already disabled when the dialog appears.
         alert.show();
      }
   }

   /**
    * Releases the button and tooltip with the given ids from an old grid without building
    * replacements. It is used for ids the new layout lacks. When last is null or an id is missing,
    * that part is skipped.
    */
   public final void clearButtonAndTip(View last, int buttonid, int tipid) {
      if (last != null) {
         View button = last.findViewById(buttonid);
         if (button != null) {
            this.recycleView(button);
         }

         DynamicSolidTwWithToolTip tip = (DynamicSolidTwWithToolTip)last.findViewById(tipid);
         if (tip != null) {
            tip.recycle();
         }
      }

   }

   @Override
   public void onDestroy() {
      // The base class is torn down first. Then settings drops its view bindings and its data, in
      // that order.
      super.onDestroy();
      // The null check covers a screen destroyed before settings was ever assigned.
      if (this.settings != null) {
         this.settings.detachViews();
         this.settings.clearData();
      }

   }

   @Override
   public void attachToGroup(ViewGroup parent) {
      super.attachToGroup(parent);
      // initScreen runs before any view lookup below. The grid is built before the settings
      // buttons are wired, and the layout is finished last, once all panel views exist.
      this.initScreen();
      // The header view is bound with a null listener.
      ViewUtil.bindClick(this.findView(ResourceIds2.headerView), null);
      // Pads the content panel with BaseView's top and bottom insets and no horizontal padding. It
      // runs before the final layoutViewAt call on the same panel.
      DialogListeners.setPadding(this.findView(ResourceIds2.contentPanel), 0.0F, BaseView.topInset, 0.0F, BaseView.bottomInset);
      this.layoutViewDefault(this.findView(ResourceIds2.footerView));
      ViewUtil.prepareView(this.findView(ResourceIds2.separatorTop));
      ViewUtil.prepareView(this.findView(ResourceIds2.separatorBottom));
      // The grid is built here for the first time. The container then has no child, so last is
      // null and nothing is recycled.
      this.rebuildButtonGrid();
      this.setupSettingsButtons();
      // Lays out the content panel for the current screen mode, after the grid and settings
      // buttons have been added to it.
      this.layoutViewAt(this.findView(ResourceIds2.contentPanel), this.screenMode);
   }
}
