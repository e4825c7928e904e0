package com.galtetec.fondos4khd.crop;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells its listeners when it is destroyed, so that work started for it can end
 * with it.
 */
public class MonitoredActivity extends Activity {

    private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

    public interface LifeCycleListener {
        void onActivityDestroyed(MonitoredActivity activity);
    }

    public void addLifeCycleListener(LifeCycleListener listener) {
        // Duplicates are skipped, so each listener is told once per destroy.
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeLifeCycleListener(LifeCycleListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This iterates a copy because listeners remove themselves while being told.
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners)) {
            listener.onActivityDestroyed(this);
        }
    }
}
