package unnamed;

import android.content.DialogInterface;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Asks before a switch that needs a permission (the activity's permission codes): once it is
 * granted the action runs at once. Otherwise the dialog explains it, OK asks the system, and the
 * answer, which the activity hands to every screen, reaches the one dialog waiting for it. The
 * info button opens the caller's explanation.
 */
public class ConfirmDialog {
    /** The dialog waiting for the system's answer */
    public static ConfirmDialog pending;

    public final GprdBaseActivity activity;
    public final int permissionCode;
    public final Callback onConfirm;
    public final Content content;
    public final Callback onInfo;

    /** The dialog's text, what runs when it closes, and what runs when the switch is refused */
    public static class Content {
        public final String title;
        public final String message;
        public final Callback onDismiss;
        public final Callback onCancel;

        public Content(String title, String message, Callback onDismiss) {
            this(title, message, onDismiss, null);
        }

        public Content(String title, String message, Callback onDismiss, Callback onCancel) {
            this.title = title;
            this.message = message;
            this.onDismiss = onDismiss;
            this.onCancel = onCancel;
        }
    }

    public ConfirmDialog(GprdBaseActivity activity, int permissionCode, Callback onConfirm, Content content, Callback onInfo) {
        this.activity = activity;
        this.permissionCode = permissionCode;
        this.onConfirm = onConfirm;
        this.content = content;
        this.onInfo = onInfo;
    }

    public void show() {
        if (activity.hasSystemCode(permissionCode)) {
            onConfirm.onComplete();
            return;
        }
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(content.title).setMessage(content.message)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending = ConfirmDialog.this;
                        activity.requestSystemCode(permissionCode);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refuse();
                    }
                });
        if (onInfo != null) {
            builder.setNeutralButton(activity.getString(R.string.infoText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onInfo.onComplete();
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Waiting for the system's answer keeps the dialog's state until it comes.
                if ((pending != ConfirmDialog.this) && (content.onDismiss != null)) {
                    content.onDismiss.onComplete();
                }
            }
        });
        builder.show();
    }

    public void refuse() {
        if (content.onCancel != null) {
            content.onCancel.onComplete();
        }
    }

    /**
     * The system's answer for a permission code. Several screens pass on the same answer; only
     * the first reaches the waiting dialog.
     */
    public static void answer(int permissionCode, boolean granted) {
        ConfirmDialog dialog = pending;
        if ((dialog == null) || (dialog.permissionCode != permissionCode)) {
            return;
        }
        pending = null;
        if (granted) {
            dialog.onConfirm.onComplete();
        } else {
            dialog.refuse();
        }
        if (dialog.content.onDismiss != null) {
            dialog.content.onDismiss.onComplete();
        }
    }
}
