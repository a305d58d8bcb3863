package com.lanvora.crm.atracker.listener;

public interface OnObserverChangeListener {
    /**
     * Called with no arguments from CustomContentObserver.onChange on that observer's handler
     * thread.
     */
    void onChange();
}
