package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.jalvilix.gstompercommon.BaseActivity;

/**
 * Access to the storage that holds the app's folders, asked for before a file browser opens on
 * them. While it is not granted, the user is told which folder needs it; agreeing asks the system
 * for it and then goes on with the job (the browser shows what it can read).
 */
public abstract class StorageChoice {
    /** the permission code of storage access (see BaseActivity.permissionsOf) */
    public static final int STORAGE = 2;

    /** mode 0 loading, 1 a system picker, 2 a pattern load: each needs the same access */
    public static boolean shouldOffer(Activity activity, int mode) {
        return !((BaseActivity) activity).hasSystemCode(STORAGE);
    }

    public static boolean shouldOfferSave(Activity activity) {
        return shouldOffer(activity, 1);
    }

    public static void offer(Activity activity, int folderType, int mode, Callback next) {
        offerWithInfo(activity, folderType, null, null, mode, next);
    }

    public static void offerForTarget(Activity activity, int folderType, String prefix, int mode, Callback next) {
        offerWithInfo(activity, folderType, prefix, null, mode, next);
    }

    public static void offerSave(Activity activity, int folderType, Callback next) {
        offerWithInfo(activity, folderType, null, null, 1, next);
    }

    public static void offerWithInfo(final Activity activity, int folderType, String prefix, String message, int mode,
            final Callback next) {
        Resources resources = activity.getResources();
        new DialogBuilder(activity)
                .setTitle((prefix != null ? prefix : "") + resources.getString(Strings.storageAccessTitle, PresetStrings.typeName(folderType)))
                .setMessage(message != null ? message : resources.getString(Strings.storageAccessMessage))
                .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseActivity) activity).requestSystemCode(STORAGE);
                        next.onComplete();
                    }
                })
                .setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS)
                .show();
    }
}
