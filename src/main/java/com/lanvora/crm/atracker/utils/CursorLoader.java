package com.lanvora.crm.atracker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;

/**
 * A cursor loader that hands its query arguments (sort order, limit) to the provider, since newer
 * providers reject a "LIMIT" in the sort order. It reloads when the content changes.
 */
public class CursorLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver mObserver;
    private final Uri mUri;
    private final String[] mProjection;
    private final Bundle mQueryArgs;

    private Cursor mCursor;
    private CancellationSignal mCancellationSignal;

    public CursorLoader(Context context, Uri uri, String[] projection, Bundle queryArgs) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mQueryArgs = queryArgs;
    }

    @Override
    public Cursor loadInBackground() {
        // The canceled check and the creation of the signal share the lock, so a concurrent cancel
        // sees one or the other.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        try {
            Cursor cursor = query();
            if (cursor != null) {
                try {
                    // Fills the window on this thread and watches the content for changes.
                    cursor.getCount();
                    cursor.registerContentObserver(mObserver);
                } catch (RuntimeException ex) {
                    // A cursor that fails here would be lost, so it is closed before the error
                    // passes on.
                    cursor.close();
                    throw ex;
                }
            }
            return cursor;
        } catch (android.os.OperationCanceledException ex) {
            // Rethrown as the androidx exception, which AsyncTaskLoader treats as a cancel rather
            // than a failure.
            throw new OperationCanceledException();
        } finally {
            // Cleared so that a late cancel does not signal a query that has already finished.
            synchronized (this) {
                mCancellationSignal = null;
            }
        }
    }

    private Cursor query() {
        ContentResolver resolver = getContext().getContentResolver();
        // From API 26 the arguments go to the provider unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return resolver.query(mUri, mProjection, mQueryArgs, mCancellationSignal);
        }
        // Before API 26 the limit is appended to the sort order. With no sort order, _id is used:
        // a limit of 20 gives "_id LIMIT 20".
        String sortOrder = mQueryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        if (mQueryArgs.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            sortOrder = (sortOrder == null ? "_id" : sortOrder)
                    + " LIMIT " + mQueryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT);
        }
        return resolver.query(mUri, mProjection, null, null, sortOrder, mCancellationSignal);
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // No one can take a result after reset, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, so the receiver never
        // holds a closed cursor.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when the content changed while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
