package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Where a system document picker opens: a folder of the primary shared storage, given by its path
 * there (null: the storage's top).
 */
public abstract class StorageUris {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static Uri fromPath(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + (path != null ? path : ""));
    }
}
