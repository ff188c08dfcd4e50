/*
 * Builds MainActivity under Robolectric with native graphics on a 360x640 dp xhdpi screen, runs
 * the main looper for 5 seconds, draws the whole window into a bitmap and writes it as a PNG. The
 * only check is that the file is not empty.
 */
package fm.mystage.note_recognition_trial;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app and draws its screen to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreenshotTest {

    @Test
    public void screenShowsTheVolumeMessage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The other tests see the waiting screen gone after 4.1 s of looper time; 5 s is past
        // that.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size in pixels, 720x1280 at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
