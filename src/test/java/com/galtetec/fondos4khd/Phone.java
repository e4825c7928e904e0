package com.galtetec.fondos4khd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.WallpaperServer;

/** The phone's part in tests: the stand-in service reached through the proxy, and waiting. */
class Phone {

    /** Starts the stand-in service over folder and sends the app's HTTP requests to it. */
    static WallpaperServer serve(File folder) throws IOException {
        WallpaperServer server = new WallpaperServer(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Writes a PNG of the given size at folder/path. */
    static void image(File folder, String path, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, width / 2, height / 2);
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** Runs the main looper, while background threads work, until done holds or 10 s pass. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
