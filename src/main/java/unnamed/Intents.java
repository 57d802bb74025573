package unnamed;

import android.content.Intent;
import android.net.Uri;

/**
 * The intents the file screens start: to view a link or a folder, or to pick documents of a type.
 */
public abstract class Intents {
    public static Intent create(String action, Uri data) {
        return new Intent(action, data);
    }

    public static Intent create(String action, String type) {
        Intent intent = new Intent(action);
        intent.setType(type);
        return intent;
    }

    public static Intent create(String action) {
        return new Intent(action);
    }
}
