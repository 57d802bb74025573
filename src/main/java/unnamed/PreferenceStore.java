/*
 * Wraps the app's private preferences store so callers read typed values with a fallback and write
 * through a chained editor. Writes follow a fixed order: edit, then any number of put calls, then
 * save or apply; nothing is stored before one of those two runs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's settings, kept in its default shared preferences.
 */
public abstract class PreferenceStore {
    public static PreferencesAccess get(Context context) {
        // Within one process the same name gives back the same underlying store, so separate
        // wrappers see each other's saved values.
        return new PreferencesAccess(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    public static class PreferencesAccess {
        public final SharedPreferences prefs;

        public PreferencesAccess(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        /**
         * The key's set, or defValues when the key is absent; copy it before changing it, since
         * the store may hand out its own instance.
         */
        public Set<String> getStringSet(String key, Set<String> defValues) {
            return prefs.getStringSet(key, defValues);
        }

        public Editor edit() {
            return new Editor(prefs.edit());
        }

        /**
         * save writes at once, apply in the background.
         */
        public static class Editor {
            public final SharedPreferences.Editor editor;

            public Editor(SharedPreferences.Editor editor) {
                this.editor = editor;
            }

            /**
             * Returns this so puts chain, as in edit().putInt(k, 1).save().
             */
            public Editor putBoolean(String key, boolean value) {
                editor.putBoolean(key, value);
                return this;
            }

            public Editor putInt(String key, int value) {
                editor.putInt(key, value);
                return this;
            }

            public Editor putLong(String key, long value) {
                editor.putLong(key, value);
                return this;
            }

            public Editor putStringSet(String key, Set<String> values) {
                editor.putStringSet(key, values);
                return this;
            }

            /**
             * True only when the values reached storage; the caller waits for the disk write.
             */
            public boolean save() {
                return editor.commit();
            }

            public void apply() {
                editor.apply();
            }
        }
    }
}
