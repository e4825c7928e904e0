package com.galtetec.fondos4khd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends Phone {
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        image("space/moon.png", 40, 20);
        serve(folder.getRoot());
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void startFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // This moves the main looper's clock forward two seconds, so delayed work posted at launch
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Broadcasts a push message as Google's service does, and runs the service it starts. */
    private void push(String... extras) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The extras alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Idling runs the receiver. Robolectric only records the service start, so the service is
        // built and its intent handled here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The wake lock must be held while the service is pending and released once handleIntent
        // returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private Notification shown() throws Exception {
        // Notifications may be posted from background work, so up to 10 s are allowed. Exactly one
        // must be active, which is why tests clear earlier ones.
        assertTrue(waitFor(() -> notifications.getActiveNotifications().length == 1));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static Intent tapTarget(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void startingOnlineRegistersTheDeviceOnce() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // A Google account supplies the registration's email field, sent percent-encoded as
        // someone%40example.com.
        shadowOf(accounts).addAccount(new Account("someone@example.com", "com.google"));
        startFromLauncher();
        assertTrue(waitFor(() -> server.registrations.size() == 1));
        String regid = PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", "");
        assertFalse(regid.isEmpty());
        assertEquals("regId=" + regid + "&email=someone%40example.com", server.registrations.get(0));

        startFromLauncher();
        // The result is ignored: the wait runs its full 10 s unless a second registration turns
        // up, and after it the count must still be one.
        waitFor(() -> server.registrations.size() > 1);
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void messageShowsANotificationThatOpensTheMainScreen() throws Exception {
        push("title_msg", "New wallpapers", "tag_msg", "news", "sound", "3", "vibrate", "1");
        Notification notification = shown();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New wallpapers", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.s3), notification.sound);
        // Vibrate 1 selects this pattern: a delay of 0, then on and off times in milliseconds,
        // alternating.
        assertArrayEquals(new long[] {0, 200, 200, 200, 200, 500, 200, 200},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        Intent tap = tapTarget(notification);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // The tap reopens the app through the splash screen with reorder set.
        assertTrue(tap.getBooleanExtra("reorder", false));
    }

    @Test
    public void urlTagsOpenTheUrlAndOtherSoundsPlayS6() throws Exception {
        for (String tag : List.of("url", "open_browser")) {
            // Each round clears the notifications, so shown sees only the current tag's
            // notification.
            notifications.cancelAll();
            push("title_msg", "Look", "tag_msg", tag, "url_msg", "http://example.com/" + tag, "sound", "9");
            Notification notification = shown();
            assertEquals(Intent.ACTION_VIEW, tapTarget(notification).getAction());
            assertEquals(Uri.parse("http://example.com/" + tag), tapTarget(notification).getData());
            // Sound 9 gives s6, while sound 3 in the test above gives s3.
            assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.s6), notification.sound);
        }
    }

    @Test
    public void imageMessageShowsThePictureFromTheService() throws Exception {
        push("title_msg", "Moon", "tag_msg", "news",
                "url_img_not", "http://wallpaper-service.example/content/images/space/moon.png");
        Notification notification = shown();
        assertNotNull(notification.contentView);
        assertEquals(R.layout.not_img, notification.contentView.getLayoutId());
        // The large icon is the served moon.png, which is 40 pixels wide.
        assertEquals(40, notification.getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void activeUsersAndServiceMessagesShowNothing() throws Exception {
        push("title_msg", "ping", "tag_msg", "active_users");
        push("message_type", "deleted_messages", "title_msg", "gone");
        push("message_type", "send_error", "title_msg", "error");
        // The condition never holds, so this waits the full 10 s and gives any late notification
        // time to appear.
        waitFor(() -> false);
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
