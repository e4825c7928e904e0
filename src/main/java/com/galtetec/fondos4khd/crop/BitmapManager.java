package com.galtetec.fondos4khd.crop;

import android.graphics.BitmapFactory;

import java.util.WeakHashMap;

/**
 * Cancels image decoding by thread: a screen keeps its decoding threads in a ThreadSet, each with
 * the options of the image it decodes, and cancels them all when it leaves the foreground.
 */
public class BitmapManager {

    /**
     * One shared instance. cancelThreadDecoding is synchronized on it.
     */
    private static final BitmapManager sManager = new BitmapManager();

    /** The decoding threads of one screen, each with its decoding options. */
    public static class ThreadSet extends WeakHashMap<Thread, BitmapFactory.Options> {
    }

    private BitmapManager() {
    }

    public static BitmapManager instance() {
        return sManager;
    }

    /**
     * Only asks each decoder to stop; the threads end on their own. Weak keys let dead threads
     * leave the set.
     */
    public synchronized void cancelThreadDecoding(ThreadSet threads) {
        for (BitmapFactory.Options options : threads.values()) {
            options.requestCancelDecode();
        }
    }
}
