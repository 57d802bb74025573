package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * The app's dialog builder. The scaled form sizes the dialog to parts of the screen when it shows:
 * widthScale of its width and heightScale of its height.
 */
public class DialogBuilder extends AlertDialog.Builder {
    public float widthScale;
    public float heightScale;
    public DialogInterface.OnShowListener showListener;

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder(Context context, float widthScale, float heightScale, int theme, boolean cancelable) {
        super(context, theme);
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        setCancelable(cancelable);
    }

    /**
     * The dialog theme of a panel mode: every mode shows the device's dark alert look.
     */
    public static int themeFor(int mode) {
        return android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    /** The title with an icon beside it (none when null). */
    public DialogBuilder setTitle(CharSequence title, Drawable icon) {
        setTitle(title);
        setIcon(icon);
        return this;
    }

    public DialogBuilder withShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Window window = dialog.getWindow();
                if (widthScale > 0 && window != null) {
                    DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
                    window.setLayout((int) (metrics.widthPixels * widthScale), (int) (metrics.heightPixels * heightScale));
                }
                if (showListener != null) {
                    showListener.onShow(di);
                }
            }
        });
        return dialog;
    }
}
