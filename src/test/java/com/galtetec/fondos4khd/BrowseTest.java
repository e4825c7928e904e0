/*
 * Drives the app end to end over a served folder of 25 small images: splash and launch, the main
 * grid with its paging and columns, category picking, offline dialogs, the back dialog, ad
 * counting, and EndlessScrollListener alone. Most tests start from main(), which waits for the
 * first page of 20.
 */
package com.galtetec.fondos4khd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends Phone {

    /**
     * 22 animal and 3 space images give 25 items in category all: a first page of 20 and a second
     * of 5.
     */
    @Before
    public void setUp() throws Exception {
        // 22 animals and 3 space images: "all" has two pages, the second of 5
        for (int i = 0; i < 22; i++) {
            // Two-digit names (a00 to a21) keep them in order, so a00 is the grid's first item.
            image(String.format("animals/a%02d.png", i), 8, 8);
        }
        for (int i = 0; i < 3; i++) {
            image("space/s" + i + ".png", 8, 8);
        }
        serve(folder.getRoot());
    }

    private void offline() {
        // With no active network Utils.isOnline returns false, which the offline tests rely on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private ActivityController<MainActivity> main() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> grid(main.get()).getCount() == 20));
        return main;
    }

    private static GridView grid(Activity main) {
        return (GridView) main.findViewById(R.id.the_grid);
    }

    private static List<BGItem> items(Activity main) {
        List<BGItem> items = new ArrayList<BGItem>();
        // Reads what the grid's adapter holds, not MainActivity.items, which
        // aReadPageReachesTheListOnlyWithTheGrid compares separately.
        for (int i = 0; i < grid(main).getCount(); i++) {
            items.add((BGItem) grid(main).getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void launcherOpensMainScreenWithTheServicesFirstPage() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // At 1900 ms the splash is still open and by 2100 ms it has finished, so its delay lies
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(waitFor(() -> grid(main).getCount() == 20));
        BGItem first = items(main).get(0);
        assertEquals("animals", first.categoria);
        // One name maps to thumbs, images and preview folders under the same base, checked across
        // these three asserts.
        assertEquals("http://wallpaper-service.example/content/thumbs/animals/a00.png", first.thumb);
        assertEquals("http://wallpaper-service.example/content/images/animals/a00.png", first.image);
        assertEquals("http://wallpaper-service.example/content/preview/animals/a00.png", first.preview);
        // Two columns in portrait; the scrolling test checks three in landscape.
        assertEquals(2, grid(main).getNumColumns());
    }

    @Test
    public void offlineSplashShowsNetworkErrorAndOkClosesTheApp() {
        offline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.network_error_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // OK only closes the splash; no next screen is started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reorderExtraBringsMainScreenForwardAtOnce() {
        Intent intent = new Intent(app, SplashActivity.class).putExtra("reorder", true);
        // create() alone is enough: with the reorder extra the splash starts the main screen with
        // REORDER_TO_FRONT and finishes at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).create().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndThenNothing() throws Exception {
        ActivityController<MainActivity> main = main();
        // Bringing item 19 into view meets the listener's threshold of five, so page 2 is asked
        // for and its 5 items make 25.
        grid(main.get()).setSelection(19);
        assertTrue(waitFor(() -> grid(main.get()).getCount() == 25));
        assertEquals("space", items(main.get()).get(24).categoria);

        grid(main.get()).setSelection(24);
        // Reaching item 24 asks for page 3, seen through the logged URL, but the service has
        // nothing beyond 25.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("AsyncLoadItems.java").stream()
                .anyMatch(log -> log.msg.endsWith("?page=3&category=all"))));
        // A condition that never holds only lets time pass, giving any late page a chance to
        // arrive before the count is checked.
        waitFor(() -> false);
        assertEquals(25, grid(main.get()).getCount());
        assertFalse(main.get().isFinishing());

        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the rotation the grid shows three columns instead of two.
        main.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid(main.get()).getNumColumns());
    }

    /** Waits, with the main looper still, until the page task has parsed item id. */
    private static void parsed(String id) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, for the task's log line of that id, then
        // waits 100 ms more; the main looper is not run meanwhile.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("AsyncLoadItems.java").stream()
                .noneMatch(log -> log.msg.startsWith("id: " + id + ",")); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    @Test
    public void aLoadedPageReachesTheListOnlyWithTheGrid() throws Exception {
        MainActivity main = main().get();
        // Page 2 is parsed in the background, yet items keeps its 20 entries; the list and the
        // grid grow to 25 only once the result runs on the main thread.
        main.customLoadMoreDataFromApi("2");
        parsed("25");
        assertEquals(20, main.items.size());
        assertTrue(waitFor(() -> grid(main).getCount() == 25));
    }

    @Test
    public void aPageLoadedForTheLastCategoryStaysOutOfTheNewOne() throws Exception {
        MainActivity main = main().get();
        main.customLoadMoreDataFromApi("2");
        parsed("25");
        ((ListView) main.findViewById(R.id.list_menu)).performItemClick(null, 15, 15);
        waitFor(() -> grid(main).getCount() == 3);
        assertEquals(List.of("space", "space", "space"),
                items(main).stream().map(item -> item.categoria).toList());
    }

    @Test
    public void unreachableServiceLeavesTheGridAsItIs() throws Exception {
        ActivityController<MainActivity> main = main();
        // With the service down, page 2 fails; the task logs TOTAL:20 and the grid keeps its 20
        // items without the screen closing.
        server.stop();
        grid(main.get()).setSelection(19);
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("AsyncLoadItems.java").stream()
                .anyMatch(log -> log.msg.equals("TOTAL:20"))));
        assertEquals(20, grid(main.get()).getCount());
        assertFalse(main.get().isFinishing());
    }

    @Test(expected = JSONException.class)
    public void serviceAnsweringSomethingElseThanJsonEndsInJsonException() throws Exception {
        // A PNG body cannot be parsed as JSON, so JsonParser's JSONObject constructor throws.
        new JsonParser().getJSONFromUrl("http://wallpaper-service.example/content/images/space/s0.png");
    }

    @Test
    public void offlineMainScreenShowsNetworkError() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the main screen too, OK on the network error finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickingACategoryLoadsItsFirstPageOnly() throws Exception {
        MainActivity main = main().get();
        View panel = main.findViewById(R.id.hidden_panel);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        // The menu holds 24 categories, Space at position 15.
        assertEquals(24, menu.getCount());
        assertEquals("Space", menu.getItemAtPosition(15).toString());

        // Picking a category hides the panel, puts its name on the button and in a toast, and
        // loads only its first page: 3 items, all space.
        menu.performItemClick(null, 15, 15);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Space", ((Button) main.findViewById(R.id.button_search)).getText().toString());
        assertEquals("Space", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> grid(main).getCount() == 3));
        for (BGItem item : items(main)) {
            assertEquals("space", item.categoria);
        }

        // The button reopens the panel, and back then closes the panel instead of asking to exit.
        main.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        MainActivity main = main().get();
        // With the panel hidden, back asks first: the negative button keeps the screen, the
        // positive one finishes it.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyFourthInterstitialCallAcrossLaunchesShowsTheLoadedAd() throws Exception {
        // Two launches share the counter in the DATA preferences; the first explicit call shows
        // nothing, the second shows the loaded ad and the stored counter reads 0.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("banner")));
        main.displayInterstitial();
        assertEquals(0, ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial")).count());
        main.displayInterstitial();
        assertEquals(1, ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial")).count());
        assertEquals(0, app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("intersitial", -1));
    }

    @Test
    public void scrollListenerAsksForEachPageOnceAndStartsAgainAfterACategoryChange() {
        List<Integer> pages = new ArrayList<Integer>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        // Total 0 is not above the previous 0, so nothing is counted yet.
        listener.onScroll(null, 0, 0, 0);
        // 20 items arrive: page becomes 1 and loading ends; 0 + 6 + 5 = 11 is below 20, so nothing
        // is asked.
        listener.onScroll(null, 0, 6, 20);
        // 10 + 6 + 5 = 21 reaches 20, so page 2 is asked and loading is set.
        listener.onScroll(null, 10, 6, 20);
        // Still loading with no new items, so page 2 is not asked twice.
        listener.onScroll(null, 14, 6, 20);
        // 40 items count page 2; 30 + 6 + 5 = 41 reaches 40, so page 3 is asked.
        listener.onScroll(null, 30, 6, 40);
        listener.onScroll(null, 34, 6, 40);
        assertEquals(List.of(2, 3), pages);
        // a new category: the grid empties, then its page 1 comes
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 10, 6, 20);
        assertEquals(List.of(2, 3, 2), pages);
    }
}
