package com.nortatra.lightalchemy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the app from its launcher, SplashScreen, under
 * Robolectric with the Bluetooth device stand-ins paired, prints what MainView shows and writes
 * the screen to target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleStandIn.pair(app);
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Robolectric records a started activity instead of opening it, so MainView is built here
        // from the intent SplashScreen left behind.
        MainView main = Robolectric.buildActivity(MainView.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs what setup posted to the main looper, so the printout and the image show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName());
        print(screen);
        // The bitmap takes the decor view's laid-out size, which comes from the configured 360 by
        // 640 dp screen at xhdpi's 2 px per dp.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/main.png");
        // The relative path resolves against the working directory; mkdirs creates target/start so
        // that the stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that isn't VISIBLE is skipped along with all its children, and each
     * TextView with text, buttons included, prints one line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
