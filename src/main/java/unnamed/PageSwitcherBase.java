/*
 * Manages three page slots: a current page in the middle, plus a left page and a right page. Each
 * slot is rebuilt the same way: create the page, empty that slot's container and control groups in
 * the root view, attach the new page and make its view visible 100 ms later through the handler.
 * showPage picks the variant page from the song's page mode and records it in currentLayoutId. It
 * then wires the tabs, refreshes the panel navigator and derives the left page from the page it
 * showed. restorePage rebuilds the right page and shows the recorded page again if the song's
 * orientation still fits it, or the fallback page if not.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public abstract class PageSwitcherBase extends PageHost {
   public GprdBaseActivity activity;
   public BaseView leftPage;
   public BaseView rightPage;
   /**
    * Holds the orientation value the left page was last built under. It is -1 until the first
    * build, and any change forces showLeftPage to rebuild.
    */
   public int lastPageMode = -1;

   public PageSwitcherBase(GprdBaseActivity activity) {
      super(activity, LayoutIds.hostLayout, LayoutIds.hostSecondLayout, LayoutIds.hostThirdLayout, ResourceIds2.hostContainer);
      this.activity = activity;
   }
   
   public void showPage(int page) {
      this.clearCurrent();
      int primaryPage = ToastIds.primaryVariantPage;
      // Either variant page is swapped according to the song's page mode: 0 or 1 picks the primary
      // variant, 2 picks the secondary, and any other mode keeps the requested page. For example,
      // asking for the secondary variant under mode 1 shows the primary variant.
      if (page == primaryPage || page == ToastIds.secondaryVariantPage) {
         int pageMode = this.activity.song.pageMode;
         if (pageMode != 0 && pageMode != 1) {
            if (pageMode == 2) {
               page = ToastIds.secondaryVariantPage;
            }
         } else {
            page = primaryPage;
         }
      }

      this.currentPage = this.createPage(page);
      final BaseView created = this.currentPage;
      // Both groups are emptied before attaching, so the previous page's views and controls do not
      // stay next to the new ones.
      ViewGroup controls = (ViewGroup)this.rootView.findViewById(ResourceIds2.currentPageControls);
      controls.removeAllViews();
      ViewGroup container = (ViewGroup)this.rootView.findViewById(ResourceIds2.currentPageContainer);
      container.removeAllViews();
      this.attachCurrentPage(container, controls);
      // The resolved page is recorded, not the requested one, and restorePage reads it back.
      currentLayoutId = page;
      // The new view becomes visible after a 100 ms delay; the null checks cover createPage
      // returning no page, or a page without a view.
      this.handler.postDelayed(new Runnable() {
         public void run() {
            if (created != null && created.view != null) {
               created.view.setVisibility(View.VISIBLE);
            }

         }
      }, 100L);
      // Tabs are wired on the primary view with mode 2 if that view exists, otherwise on the
      // secondary view with mode 3; if neither exists, no tab is set up.
      if (this.primaryView != null) {
         this.setupButtons(this.primaryView, this.currentPage, 2);
      } else if (this.secondaryView != null) {
         this.setupButtons(this.secondaryView, this.currentPage, 3);
      }

      this.activity.getPanelNavigator().update(this.activity);
      // The left page follows the shown page, and showLeftPage skips the rebuild when the mapped
      // layout and the orientation are unchanged.
      this.showLeftPage(this.mapPageToLayout(page));
   }
   
   public void navigateTo(int page) {
      this.showPage(page);
   }

   @Override
   public void onPause() {
      // Only the two side pages are released here; the current page is not.
      super.onPause();
      this.releaseLeftPage();
      this.releaseRightPage();
   }
   
   @Override
   public int getPanelLayoutId() {
      return LayoutIds.panelLayout;
   }
   
   @Override
   public int getPanelTitleId() {
      return LayoutIds.panelTitle;
   }

   
   @Override
   public void setupButtons(View view, BaseView page, int mode) {
      this.applyTabState(ResourceIds2.firstOrientationZeroTab, ToastIds.firstOrientationZeroPage, view, mode, page);
      this.applyTabState(ResourceIds2.secondOrientationZeroTab, ToastIds.secondOrientationZeroPage, view, mode, page);
      this.applyTabState(ResourceIds2.thirdOrientationZeroTab, ToastIds.thirdOrientationZeroPage, view, mode, page);
      this.applyTabState(ResourceIds2.primaryVariantTab, ToastIds.primaryVariantPage, view, mode, page);
      this.applyTabState(ResourceIds2.firstOrientationOneTab, ToastIds.firstOrientationOnePage, view, mode, page);
      this.applyTabState(ResourceIds2.secondOrientationOneTab, ToastIds.secondOrientationOnePage, view, mode, page);
      this.applyTabState(ResourceIds2.thirdOrientationOneTab, ToastIds.thirdOrientationOnePage, view, mode, page);
      this.applyTabState(ResourceIds2.primaryVariantAltTab, ToastIds.primaryVariantPage, view, mode, page);
      this.applyTabState(ResourceIds2.secondaryVariantTab, ToastIds.secondaryVariantPage, view, mode, page);
      this.applyTabState(ResourceIds2.extraTab, ToastIds.extraPage, view, mode, page);
   }

   public final void releaseLeftPage() {
      // Pause comes before destroy. The field is cleared so the getters return null and the next
      // showLeftPage builds a fresh page.
      if (this.leftPage != null) {
         this.leftPage.onPause();
         this.leftPage.onDestroy();
         this.leftPage = null;
      }
   }

   public final void releaseRightPage() {
      if (this.rightPage != null) {
         this.rightPage.onPause();
         this.rightPage.onDestroy();
         this.rightPage = null;
      }
   }

   /**
    * The slot is cast to BaseScreen, so a page of any other BaseView type throws
    * ClassCastException here and in the two getters below.
    */
   public BaseScreen getCurrentPage() {
      return (BaseScreen)this.currentPage;
   }

   public BaseScreen getLeftPage() {
      return (BaseScreen)this.leftPage;
   }

   public BaseScreen getRightPage() {
      return (BaseScreen)this.rightPage;
   }
   
   /**
    * Variant pages map to the default left page, and the fixed page and the six orientation pages
    * share the orientation left page. The extra page gets its own left page, and any other page
    * falls back to the default.
    */
   public final int mapPageToLayout(int page) {
      if (page != ToastIds.primaryVariantPage && page != ToastIds.secondaryVariantPage) {
         if (page != ToastIds.fixedPage && page != ToastIds.firstOrientationZeroPage && page != ToastIds.thirdOrientationZeroPage && page != ToastIds.secondOrientationZeroPage && page != ToastIds.firstOrientationOnePage && page != ToastIds.secondOrientationOnePage && page != ToastIds.thirdOrientationOnePage) {
            return page == ToastIds.extraPage ? ToastIds.extraLeftPage : ToastIds.defaultLeftPage;
         }
         return ToastIds.orientationLeftPage;
      }
      return ToastIds.defaultLeftPage;
   }

   public void applyTabState(int buttonId, int page, View view, int mode, BaseView target) {
      BaseScreen.configureButton(buttonId, page, view, null, mode, target, this.activity);
   }

   public void restorePage(int fallbackPage) {
      // The background is replaced and the right page is rebuilt on every restore, whichever page
      // is shown afterwards.
      this.rootView.findViewById(ResourceIds2.pageBackground).setBackground(PanelDrawables.createBackground());
      this.showRightPage();
      int page = currentLayoutId;
      // A recorded page of 0 goes straight to the fallback. Variant, extra and fixed pages are
      // shown again as they are. Orientation-zero pages come back only while the orientation is 0,
      // and orientation-one pages only while it is 1; otherwise the fallback is shown. For
      // example, a recorded first orientation-one page under orientation 0 shows the fallback, and
      // any other recorded page shows nothing.
      if (page != 0) {
         if (page != ToastIds.primaryVariantPage && page != ToastIds.secondaryVariantPage && page != ToastIds.extraPage) {
            if (page == ToastIds.fixedPage) {
               this.showPage(page);
            } else if (page != ToastIds.firstOrientationZeroPage && page != ToastIds.secondOrientationZeroPage && page != ToastIds.thirdOrientationZeroPage) {
               if (page == ToastIds.firstOrientationOnePage || page == ToastIds.secondOrientationOnePage || page == ToastIds.thirdOrientationOnePage) {
                  if (this.activity.song.getPageOrientation() == 1) {
                     this.showPage(currentLayoutId);
                  } else {
                     this.showPage(fallbackPage);
                  }
               }
            } else if (this.activity.song.getPageOrientation() == 0) {
               this.showPage(currentLayoutId);
            } else {
               this.showPage(fallbackPage);
            }

         } else {
            this.showPage(page);
         }
      } else {
         this.showPage(fallbackPage);
      }
   }
   
   public final void attachLeftPage(ViewGroup container, ViewGroup controls) {
      // A missing left page is skipped. Otherwise the page is tied to pageSlot, its view goes into
      // the container and its controls into the controls group.
      if (this.leftPage != null) {
         this.leftPage.owner = this.pageSlot;
         container.addView(this.leftPage.view);
         this.leftPage.attachToGroup(controls);
      }
   }
   
   public final void attachRightPage(ViewGroup container, ViewGroup controls) {
      if (this.rightPage != null) {
         this.rightPage.owner = this.pageSlot;
         container.addView(this.rightPage.view);
         this.rightPage.attachToGroup(controls);
      }
   }

   /**
    * Returns true if any slot's page has a child screen, checking right, then current, then left;
    * an empty slot counts as false.
    */
   public boolean hasVisiblePage() {
      BaseScreen screen = this.getRightPage();
      if (screen != null && screen.hasChildScreen()) {
         return true;
      }
      screen = this.getCurrentPage();
      if (screen != null && screen.hasChildScreen()) {
         return true;
      }
      screen = this.getLeftPage();
      return screen != null && screen.hasChildScreen();
   }

   public final void showLeftPage(int page) {
      int pageMode = this.activity.song.getPageOrientation();
      // The left page is rebuilt only if there is none, if its layout differs from the requested
      // one, or if the orientation has changed since the last build. If createPage returns null
      // the slot stays empty, so the next call tries again.
      if (this.leftPage == null || page != this.leftPage.layoutId || pageMode != this.lastPageMode) {
         this.releaseLeftPage();
         BaseView created = this.createPage(page);
         final BaseView shown = created;
         this.leftPage = created;
         this.lastPageMode = pageMode;
         ViewGroup controls = (ViewGroup)this.rootView.findViewById(ResourceIds2.leftPageControls);
         controls.removeAllViews();
         ViewGroup container = (ViewGroup)this.rootView.findViewById(ResourceIds2.leftPageContainer);
         container.removeAllViews();
         this.attachLeftPage(container, controls);
         this.handler.postDelayed(new Runnable() {
            public void run() {
               if (shown != null && shown.view != null) {
                  shown.view.setVisibility(View.VISIBLE);
               }

            }
         }, 100L);
      }
   }
   
   public final void showRightPage() {
      // Unlike the left page, the right page is always torn down and rebuilt, and always with the
      // right panel page.
      this.releaseRightPage();
      BaseView created = this.createPage(ToastIds.rightPanelPage);
      final BaseView shown = created;
      this.rightPage = created;
      ViewGroup controls = (ViewGroup)this.rootView.findViewById(ResourceIds2.rightPageControls);
      controls.removeAllViews();
      ViewGroup container = (ViewGroup)this.rootView.findViewById(ResourceIds2.rightPageContainer);
      container.removeAllViews();
      this.attachRightPage(container, controls);
      this.handler.postDelayed(new Runnable() {
         public void run() {
            if (shown != null && shown.view != null) {
               shown.view.setVisibility(View.VISIBLE);
            }

         }
      }, 100L);
   }
}
