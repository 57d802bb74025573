package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * The base of a host that shows one page at a time, with a bar of tab buttons above it: a row on
 * phones, a column on large screens.
 */
public abstract class PageHost {
    /** the page shown last, kept across hosts so a new one opens it again */
    public static int currentLayoutId;
    public final GprdBaseActivity pageSlot;
    public final View rootView;
    public final View contentView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** the tab row, or null */
    public View primaryView;
    /** the tab column, or null */
    public View secondaryView;
    public BaseView currentPage;

    public PageHost(GprdBaseActivity activity, int layoutId, int rowLayoutId, int columnLayoutId, int tabContainerId) {
        this.pageSlot = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.rootView = inflater.inflate(layoutId, null);
        this.contentView = rootView;
        ViewGroup tabs = (ViewGroup) rootView.findViewById(tabContainerId);
        if (DeviceInfo.isLargeScreen()) {
            secondaryView = inflater.inflate(columnLayoutId, tabs, false);
            tabs.addView(secondaryView);
        } else {
            primaryView = inflater.inflate(rowLayoutId, tabs, false);
            tabs.addView(primaryView);
        }
    }

    /** The page of a page id, or null for an id without one. */
    public abstract BaseView createPage(int page);

    /** Binds the tab buttons in view to the pages they open, marking the one of page. */
    public abstract void setupButtons(View view, BaseView page, int mode);

    /** Shows the last page again, or fallbackPage when it cannot be shown. */
    public abstract void restorePage(int fallbackPage);

    public abstract int getPanelLayoutId();

    public abstract int getPanelTitleId();

    public void attachCurrentPage(ViewGroup container, ViewGroup controls) {
        if (currentPage != null) {
            currentPage.owner = pageSlot;
            container.addView(currentPage.view);
            currentPage.attachToGroup(controls);
        }
    }

    public void clearCurrent() {
        if (currentPage != null) {
            currentPage.onPause();
            currentPage.onDestroy();
            currentPage = null;
        }
    }

    public void openPage(int page) {
        restorePage(page);
    }

    /** Builds the pages again, showing the same page. */
    public void refresh() {
        restorePage(currentLayoutId);
    }

    public boolean handleBack() {
        return currentPage != null && currentPage.handleBackPressed();
    }

    public void onPause() {
        clearCurrent();
    }

    public void destroy() {
        onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
