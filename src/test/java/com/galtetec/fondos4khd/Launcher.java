/*
 * Starts whatever activity the launcher intent names over the folder given by the images system
 * property, follows the activity it starts, and prints the front activity, the category button
 * text and each grid item's id and thumbnail. It then draws the whole window into a PNG under
 * target; NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.galtetec.fondos4khd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher does, over the stand-in service serving the folder named
 * by -Dimages, and prints what the main screen shows. Not a test: it asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends Phone {

    @Test
    public void launch() throws Exception {
        serve(new File(System.getProperty("images")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the intent, so a change of launcher activity needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        // Three seconds lets the launcher screen's delay pass so it starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        GridView grid = (GridView) main.findViewById(R.id.the_grid);
        // Waits for the first items, then lets more time pass so any further loading shows up in
        // the printout.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        waitFor(() -> false);

        System.out.println("Activity in front: " + main.getClass().getName());
        System.out.println("Category button: "
                + ((Button) main.findViewById(R.id.button_search)).getText());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            BGItem item = (BGItem) grid.getAdapter().getItem(i);
            System.out.println("Grid item " + item.id + ": " + item.thumb);
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap matches the laid-out window, so the picture is the full screen.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
