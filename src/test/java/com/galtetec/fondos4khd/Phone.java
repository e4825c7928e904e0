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

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WallpaperServer;

/** The phone's part: the app, the stand-in service reached through the proxy, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected WallpaperServer server;
    protected final App app = (App) RuntimeEnvironment.getApplication();

    /** Starts the stand-in service over folder and sends the app's HTTP requests to it. */
    protected void serve(File folder) throws IOException {
        // Port 0 lets the system choose a free port, read back by port().
        server = new WallpaperServer(0, folder);
        // JVM-wide, so every http URL the app opens reaches this server unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopService() {
        // Subclasses must call serve in setup, or server is null here.
        server.stop();
    }

    /** Writes a PNG of the given size at path in the test's folder. */
    protected void image(String path, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, width / 2, height / 2);
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** Runs the main looper, while background threads work, until done holds or 10 s pass. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; idleFor moves the looper clock, sleep gives
        // background threads real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A timeout gives false, not an exception.
        return done.getAsBoolean();
    }
}
