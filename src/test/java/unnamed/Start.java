/*
 * Runs as a JUnit test so Maven can start the app under Robolectric with native graphics. The test
 * dumps the shown view tree to standard output, one view per line indented by depth, and draws the
 * decor view into a PNG under target.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.gstompercommon.PleaseWaitPortrait;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (mvn -q test -Dtest=Start, -Dorientation=land for landscape): starts the
 * launcher activity, lets it hand over to the main activity, prints the shown screen's views and
 * saves a picture of it as target/start-ORIENTATION.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without the property the start is portrait; any value other than "port" gives the
        // landscape screen size.
        String orientation = System.getProperty("orientation", "port");
        // a common phone screen, 411 x 891 dp, instead of Robolectric's small default
        RuntimeEnvironment.setQualifiers("port".equals(orientation) ? "w411dp-h891dp-port" : "w891dp-h411dp-land");
        Activity init = Robolectric.buildActivity(PleaseWaitPortrait.class).setup().get();
        Intent next = Shadows.shadowOf(init).getNextStartedActivity();
        // The class is loaded by name, so whichever main activity the launcher chose is built,
        // with the intent it passed.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Posted startup work runs before the tree is printed and drawn.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        View root = main.getWindow().getDecorView();
        print(root, "");
        // Measuring at the view's current size with EXACTLY makes the tree lay out for exactly the
        // bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        // At least 1 by 1, since a bitmap cannot be created with a zero width or height.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-" + orientation + ".png");
        // Creates target relative to the working directory when it is missing, or the stream below
        // could not open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    static void print(View view, String indent) {
        // A line reads like: a few spaces, then the class name, then "#" and the id name, then the
        // quoted text. For example, TextView #title "Play"; a view without an id shows no "#"
        // part.
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed after their parent, each level two spaces further in.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static String idName(View view) {
        try {
            // Ids not found in the resources, such as ones set in code, throw here and are printed
            // as their number.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }
}
