package com.lanvora.crm.atracker.listener;

/**
 * Called when the user undoes removing an item. The old position lets the item be put back where
 * it was.
 */
public interface UndoListener<T> {

    void onUndo(T item, int position);
}
