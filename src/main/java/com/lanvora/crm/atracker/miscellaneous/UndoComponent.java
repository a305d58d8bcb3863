package com.lanvora.crm.atracker.miscellaneous;

import android.view.View;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.listener.UndoListener;
import com.google.android.material.snackbar.Snackbar;

/**
 * Helper component that shows a Snackbar with an undo action for a removed list item.
 * Pressing the action passes the item and its list index back to the UndoListener once.
 */
public class UndoComponent<T> {

    /**
     * Timeout during which snackbar hold in visible state.
     */
    public static final int SHOW_DURATION = 7000; // 7s

    /**
     * Listener with onUndo callback.
     */
    private UndoListener<T> undoListener;
    /**
     * Set to null after the first undo so repeated action clicks do not restore the item twice.
     */
    private T mItem;
    private int mListIndex;
    private Snackbar mSnackBar;

    /**
     * Shows the undo snackbar for the given item.
     */
    public void make(View rootView, T item, int listIndex, UndoListener<T> listener, String message) {
        // Calling make again overwrites the stored item and index, so only the latest removal can
        // be undone.
        mItem = item;
        mListIndex = listIndex;
        undoListener = listener;

        // Show snack-bar with undo on deletion
        mSnackBar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onUndoPressed();
                    }
                })
                .setDuration(SHOW_DURATION);
        mSnackBar.show();
    }

    /**
     * Dismisses the snackbar.
     */
    public void destroy() {
        // Throws if make has not been called yet, since the snackbar is created there.
        mSnackBar.dismiss();
    }


    private void onUndoPressed() {
        if (mItem != null) {
            undoListener.onUndo(mItem, mListIndex);
            mItem = null;
        }
    }
}
