package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.jalvilix.gstompercommon.AbsDocumentProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands saved files to other apps through the system's share sheet. The files are offered through
 * the app's document provider, whose authority is the package name plus ".docs".
 */
public abstract class Sharing {
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(PresetStrings.mimeType(typeOf(path)));
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(context, path));
        start(context, intent);
    }

    public static void shareFiles(Context context, ArrayList paths) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Object path : paths) {
            uris.add(uriOf(context, (String) path));
        }
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        start(context, intent);
    }

    public static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ViewUtil.externalActivityPending = true;
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static Uri uriOf(Context context, String path) {
        return DocumentsContract.buildDocumentUri(context.getPackageName() + ".docs",
                AbsDocumentProvider.getDocumentId(new File(path).getAbsolutePath()));
    }

    /** the file type whose extension the file has; 23 (any file) when none matches */
    public static int typeOf(String path) {
        for (int type = 0; type < PresetStrings.EXTENSIONS.length; type++) {
            if (PresetStrings.matchesName(path, type)) {
                return type;
            }
        }
        return 23;
    }
}
