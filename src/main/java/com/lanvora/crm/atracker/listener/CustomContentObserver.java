package com.lanvora.crm.atracker.listener;

import android.database.ContentObserver;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered listener when the observed content changes.
 */
public class CustomContentObserver extends ContentObserver {

    /**
     * Copy-on-write, so a listener may unregister from inside onChange without breaking the loop.
     */
    private final List<OnObserverChangeListener> listeners = new CopyOnWriteArrayList<>();

    public CustomContentObserver(Handler handler) {
        super(handler);
    }

    public void registerListener(OnObserverChangeListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(OnObserverChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Listeners run on the constructor's handler thread; selfChange is not passed on to them.
        super.onChange(selfChange);
        for (OnObserverChangeListener listener : listeners) {
            listener.onChange();
        }
    }
}
