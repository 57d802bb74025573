package unnamed;

import java.util.LinkedHashSet;

/**
 * The MIME types a document picker offers for several file types at once.
 */
public abstract class FileTypes {
    public static String[] mimeTypes(int[] types, boolean withGeneric) {
        LinkedHashSet<String> mimeTypes = new LinkedHashSet<String>();
        for (int type : types) {
            for (String mimeType : PresetStrings.getMimeTypes(type, withGeneric)) {
                mimeTypes.add(mimeType);
            }
        }
        return mimeTypes.toArray(new String[0]);
    }
}
