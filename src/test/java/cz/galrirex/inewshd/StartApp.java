/*
 * Runs under native graphics on a 400 by 720 dp xhdpi screen, so the drawn window has real pixels.
 * It waits for five cached images before drawing so the pictures are in place.
 */
package cz.galrirex.inewshd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the stand-in server, launches
 * MainActivity against it, prints the texts of the start screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity act = TestApp.startMain();
        System.out.println("Stand-in server: " + TestApp.url(""));
        TestApp.waitFor(() -> MainActivity.imageCache.size() >= 5);
        for (String text : StartScreenTest.texts(act.findViewById(R.id.screen_content)))
            System.out.println("screen text: " + text);
        View root = act.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen picture: " + png.getAbsolutePath());
    }
}
