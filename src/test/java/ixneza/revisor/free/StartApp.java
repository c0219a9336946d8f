/*
 * Launches the main activity under Robolectric on a 360x640dp extra-high-density screen with
 * native graphics, draws its decor view into a bitmap saved as target/main.png, then prints every
 * visible non-empty text. start runs these steps in order, and printTexts walks the view tree
 * depth first from the decor view.
 */
package ixneza.revisor.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ixneza.revisor.free.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start (not a test: its name keeps it out of the normal run). Launches MainActivity as
 * the system would, saves the screen to target/main.png and prints the texts on it:
 * mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted to the main looper during setup so that the drawn screen includes it.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out pixel size, so it matches whatever the window
        // was measured to.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/main.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false for a view that is hidden itself or has a hidden ancestor, so texts the
        // user cannot see are left out, and so are empty texts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
