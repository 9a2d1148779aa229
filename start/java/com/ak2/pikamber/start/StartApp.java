package com.ak2.pikamber.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ak2.pikamber.MainActivity;
import com.ak2.pikamber.PikamberApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, in Robolectric with the stand-ins in place, and saves a
 * picture of the first screen to the file that -Dpikamber.screenshot names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public final class StartApp {
    @Test
    public void start() throws IOException {
        StandIns.documents();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle((PikamberApp) activity.getApplication());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        String file = System.getProperty("pikamber.screenshot", "pikamber-start.png");
        try (OutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Pikamber started; first screen saved to " + file);
    }
}
