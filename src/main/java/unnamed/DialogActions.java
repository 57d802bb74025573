package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.CheckBox;

/**
 * The app's small dialogs: notices and confirmations that the user can turn off (each under its
 * own preference key, which they read as "show" and clear), and the guarded show of a dialog.
 */
public abstract class DialogActions {
    /** True while the activity can show a dialog. */
    public static boolean canShow(Context context) {
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    /** Shows the dialog if the activity still can; tells whether it did. */
    public static boolean showDialog(Dialog dialog, Context context) {
        if (!canShow(context)) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (RuntimeException e) {
            AppLog.error("Unable to show a dialog: ", e);
            return false;
        }
    }

    public static boolean show(AlertDialog.Builder builder, Context context) {
        return showDialog(builder.create(), context);
    }

    /** A box that clears prefKey when the dialog closes with it checked. */
    public static CheckBox optOutBox(final Context context, final String prefKey, DialogBuilder builder) {
        final CheckBox box = new CheckBox(context);
        box.setText(context.getString(R.string.dontShowAgain));
        builder.setView(box);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (box.isChecked()) {
                    PreferenceStore.get(context).edit().putBoolean(prefKey, false).apply();
                }
            }
        });
        return box;
    }

    /** A notice with a box to stop showing it. */
    public static void showNotice(Context context, String title, String message, String prefKey) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok), null);
        optOutBox(context, prefKey, builder);
        showDialog(builder.create(), context);
    }

    public static void showConfirm(Context context, String title, String message, String prefKey, Callback ok) {
        showConfirm(context, title, message, prefKey, ok, null, true);
    }

    public static void showConfirm(Context context, String title, String message, String prefKey, Callback ok,
            boolean cancelable) {
        showConfirm(context, title, message, prefKey, ok, null, cancelable);
    }

    public static void showConfirm(Context context, String title, String message, String prefKey, Callback ok,
            Callback cancel) {
        showConfirm(context, title, message, prefKey, ok, cancel, true);
    }

    /**
     * A confirmation with a box to stop asking: ok runs on OK, cancel (if any) on Cancel or when
     * the dialog is cancelled.
     */
    public static void showConfirm(Context context, String title, String message, String prefKey, final Callback ok,
            final Callback cancel, boolean cancelable) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(title).setMessage(message).setCancelable(cancelable);
        setButtons(builder, context.getString(R.string.ok), ok, context.getString(R.string.cancel), cancel);
        optOutBox(context, prefKey, builder);
        showDialog(builder.create(), context);
    }

    /**
     * A message with one labelled button that runs ok; cancel runs when it is cancelled.
     */
    public static void showConfirm(Context context, String title, String message, boolean cancelable, String label,
            final Callback ok, final Callback cancel) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(title).setMessage(message).setCancelable(cancelable);
        setButtons(builder, label, ok, null, cancel);
        showDialog(builder.create(), context);
    }

    public static void setButtons(DialogBuilder builder, String okLabel, final Callback ok, String cancelLabel,
            final Callback cancel) {
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ok != null) {
                    ok.onComplete();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.onComplete();
                }
            }
        });
        if (cancelLabel != null) {
            builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
    }

    public static void confirmOpenLink(Context context, Callback ok) {
        confirm(context, R.string.openLinkTitle, R.string.openLinkMessage, ok);
    }

    public static void confirmCopy(Context context, Callback ok) {
        confirm(context, R.string.copySongTitle, R.string.copySongMessage, ok);
    }

    public static void confirm(Context context, int titleId, int messageId, Callback ok) {
        Resources res = context.getResources();
        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(res.getString(titleId)).setMessage(res.getString(messageId));
        setButtons(builder, res.getString(R.string.ok), ok, res.getString(R.string.cancel), null);
        showDialog(builder.create(), context);
    }

    /** Tells the user that a file could not be opened. */
    public static void showError(Context context) {
        Resources res = context.getResources();
        showDialog(new DialogBuilder(context).setIcon(Icons.alert).setTitle(res.getString(R.string.errorTitle))
                .setMessage(res.getString(R.string.errorMessage)).setPositiveButton(res.getString(R.string.ok), null)
                .create(), context);
    }

    /** Opens a web page in the browser. */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
