package com.galtetec.fondos4khd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtetec.fondos4khd.crop.CropImage;
import com.galtetec.fondos4khd.crop.CropImageView;
import com.galtetec.fondos4khd.crop.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PictureTest extends Phone {

    @Before
    public void setUp() throws Exception {
        // The display is 320x470: one image wider than the screen's shape, one narrower
        image("animals/wide.png", 300, 150);
        image("space/narrow.png", 100, 200);
        // The service reads the folder on each request, so the grid shows just the files written
        // by now; picture waits for exactly these two.
        serve(folder.getRoot());
    }

    /** Taps grid cell position on the main screen and returns the picture screen it opens. */
    private DisplayPicActivity picture(int position) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.the_grid);
        // The grid fills only after the service answers, so the count is polled for up to 10 s
        // before the tap.
        assertTrue(waitFor(() -> grid.getCount() == 2));
        // No view is passed, so the click goes by position and id alone. Robolectric records the
        // activity start instead of launching it, so the intent is read back and the screen is
        // built from it.
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DisplayPicActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DisplayPicActivity.class, intent).setup().get();
    }

    /** From the picture screen's button to the crop screen, once it shows its crop. */
    private CropImage crop(int position) throws Exception {
        DisplayPicActivity picture = picture(position);
        ImageView preview = (ImageView) picture.findViewById(R.id.picture);
        ((ViewGroup) preview.getParent()).getChildAt(1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), intent.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        // The crop screen loads its picture from the service in the background, and counts as
        // ready once its view holds exactly one highlight.
        assertTrue(waitFor(() -> view(crop).mHighlightViews.size() == 1));
        return crop;
    }

    private static CropImageView view(Activity crop) {
        return (CropImageView) crop.findViewById(R.id.image);
    }

    private Bitmap setWallpaper(CropImage crop) throws Exception {
        // Finishing is the sign that the crop screen is done; the shadow's bitmap stays null if no
        // wallpaper was set.
        crop.setWallpaper((View) null);
        assertTrue(waitFor(crop::isFinishing));
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void tappingAWallpaperShowsItsPreviewFromTheService() throws Exception {
        DisplayPicActivity picture = picture(1);
        String url = "http://wallpaper-service.example/content/preview/space/narrow.png";
        assertEquals(url, picture.getIntent().getStringExtra("PREVIEW"));
        // The preview counts as loaded once the image loader's disk cache holds a file for the
        // preview URL.
        assertTrue(waitFor(() -> app.getImageLoader().getDiskCache().get(url).exists()));
        assertNotNull(((ImageView) picture.findViewById(R.id.picture)).getDrawable());
    }

    @Test
    public void cropOfAWideImageIsTheScreensShapeAtFullHeightAndBecomesTheWallpaper() throws Exception {
        // Worked: at the full height of 150 the width is 150*640/470, about 204.3, so 204;
        // centring gives (300-204)/2 = 48, so the rect runs from 48 to 252.
        CropImage crop = crop(0);
        assertEquals("http://wallpaper-service.example/content/images/animals/wide.png",
                crop.getIntent().getStringExtra(CropImage.IMAGE_URL));
        // twice the screen's 320/470 of the height, centred
        assertEquals(new Rect(48, 0, 252, 150), view(crop).mHighlightViews.get(0).getCropRect());
        // Entire and then crop again: the second click must restore the 204x150 centred crop, as
        // the wallpaper size below checks.
        crop.findViewById(R.id.nocrop_btn).performClick();
        crop.findViewById(R.id.crop_btn).performClick();

        Bitmap wallpaper = setWallpaper(crop);
        assertEquals(204, wallpaper.getWidth());
        assertEquals(150, wallpaper.getHeight());
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropOfANarrowImageIsFullWidth() throws Exception {
        // At the full width of 100 the height is 100*470/640, about 73.4, so 73; centring gives
        // (200-73)/2 = 63.5, so the top is 63 and the bottom 136.
        CropImage crop = crop(1);
        assertEquals(new Rect(0, 63, 100, 136), view(crop).mHighlightViews.get(0).getCropRect());
        crop.findViewById(R.id.nocrop_btn).performClick();
        crop.findViewById(R.id.crop_btn).performClick();
        // The same rect after Entire and back shows that crop restores the computed centre rather
        // than keeping the whole image.
        assertEquals(new Rect(0, 63, 100, 136), view(crop).mHighlightViews.get(0).getCropRect());
        Bitmap wallpaper = setWallpaper(crop);
        assertEquals(100, wallpaper.getWidth());
        assertEquals(73, wallpaper.getHeight());
    }

    @Test
    public void entireSetsTheWholeImage() throws Exception {
        CropImage crop = crop(0);
        // Entire selects the whole 300x150 picture, so the wallpaper is the image at its own size.
        crop.findViewById(R.id.nocrop_btn).performClick();
        assertEquals(new Rect(0, 0, 300, 150), view(crop).mHighlightViews.get(0).getCropRect());
        Bitmap wallpaper = setWallpaper(crop);
        assertEquals(300, wallpaper.getWidth());
        assertEquals(150, wallpaper.getHeight());
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesWithoutSettingAWallpaper() throws Exception {
        CropImage crop = crop(0);
        // cancel is called directly with a null view; it must finish with RESULT_CANCELED and
        // leave the system wallpaper unset.
        crop.cancel(null);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void aNewCropScreenCropsWhateverTheLastOneChose() throws Exception {
        CropImage crop = crop(0);
        crop.findViewById(R.id.nocrop_btn).performClick();
        crop.cancel(null);
        // The previous screen chose Entire and was cancelled, yet the new one still sets the
        // 204-wide centred crop, not the whole 300.
        assertEquals(204, setWallpaper(crop(0)).getWidth());
    }

    @Test
    public void settingWithoutAPictureToCropReportsAnError() throws Exception {
        // none.png is not in the folder, so the service answers 404 and the crop screen has no
        // bitmap to set.
        Intent intent = new Intent(app, CropImage.class)
                .putExtra(CropImage.IMAGE_URL, "http://wallpaper-service.example/content/images/none.png");
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        assertNull(setWallpaper(crop));
        assertEquals(app.getString(R.string.error_setting_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatingWhileTheWallpaperIsSetKeepsThePictureItCrops() throws Exception {
        CropImage crop = crop(0);
        List<Runnable> tasks = new ArrayList<Runnable>();
        // AsyncTask work is collected in the list instead of being run, so the wallpaper task
        // stays pending while the activity is recreated. Running it afterwards checks that it
        // still crops the first picture to 204 wide.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        crop.setWallpaper((View) null);
        crop.recreate();
        // This lets the lifecycle callbacks from recreate run on the main looper before the held
        // task.
        shadowOf(Looper.getMainLooper()).idle();
        tasks.get(0).run();
        assertTrue(waitFor(crop::isFinishing));
        assertEquals(204, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void transformScalesToCoverThenCropsTheCentre() {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // The left half stays red and the right half, x from 100 to 199, turns blue.
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                source.setPixel(x, y, Color.BLUE);
            }
        }
        // Cover scaling: a height of 100 needs scale 1, which leaves the width at 200. The centre
        // 100 columns are source x 50 to 149, so output x 49 is source 99 (red) and x 50 is source
        // 100 (blue).
        Bitmap square = Util.transform(new Matrix(), source, 100, 100, true);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.RED, square.getPixel(49, 50));
        assertEquals(Color.BLUE, square.getPixel(50, 50));

        Bitmap small = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888);
        // With scaleUp true the 50x25 bitmap is enlarged to fill 100x100; with false it keeps its
        // own size.
        Bitmap up = Util.transform(new Matrix(), small, 100, 100, true);
        assertEquals(100, up.getWidth());
        assertEquals(100, up.getHeight());
        Bitmap notUp = Util.transform(new Matrix(), small, 100, 100, false);
        assertEquals(50, notUp.getWidth());
        assertEquals(25, notUp.getHeight());
        // When the size already matches and no scale-up is asked for, the same Bitmap object comes
        // back.
        assertSame(small, Util.transform(new Matrix(), small, 50, 25, false));
    }
}
