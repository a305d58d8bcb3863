/*
 * Lists the current user's pending phone activities from the database and loads them once the
 * enter animation ends. A swipe marks an activity REMOVED and shows an undo snack that can add it
 * back. mPosition and mCreated record that one row, so the next loader result animates a single
 * insert or delete instead of a full refresh. The FAB forces a sync on a background thread and
 * reports the outcome through a main-looper Handler. The FAB stays hidden while the list is empty.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.db.manager.AsyncDatabaseManager;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.listener.UndoListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DrawUtils;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.UndoComponent;
import com.lanvora.crm.atracker.provider.PendingActivitiesProvider;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.adapter.PendingActivitiesAdapter;
import com.lanvora.crm.atracker.ui.widget.HintControl;

import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class PendingActivitiesFragment extends BaseFragment implements LoaderListener<PhoneActivity> {
    @BindView(R.id.empty_text)
    TextView mEmptyLabel; // is displayed if the list is empty
    @BindView(R.id.pendings_list)
    RecyclerView mListView;
    @BindView(R.id.hint_Layout) FrameLayout mHintLayout;
    @BindView(R.id.fab) FabButton mFabButton;
    @BindView(R.id.spinner)
    ProgressBar mSpinner;
    /**
     * Created on the first non-empty result only, so the hint view is added to the layout at most
     * once per fragment instance.
     */
    HintControl hintControl;

    private PendingActivitiesAdapter mAdapter;
    private int mPosition = -1; // position of the item that was inserted or deleted (-1 when no single row was updated)
    /**
     * Read only when mPosition is not -1: true means insert, false means delete.
     */
    private boolean mCreated; // indicates if the item was inserted or deleted
    /**
     * Replaced on every swipe; only the latest one is destroyed in onDestroy.
     */
    UndoComponent<PhoneActivity> undoComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_pending_activities, container, false);
        ButterKnife.bind(this, contentView);

        mAdapter = new PendingActivitiesAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // One manager for this view, shared by the swipe callback and every undo listener it
        // creates.
        final SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
        mListView.setHasFixedSize(true);

        // swipe to delete activity
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // During a swipe, paints the delete background behind the row; super still moves the
            // row by dX.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    DrawUtils.drawDeleteBackground(c, viewHolder.itemView, dX);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled, so rows can be swiped but not reordered.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The item is looked up in the adapter at the swiped position before any database
                // change.
                final int position = viewHolder.getAdapterPosition();
                final PhoneActivity item = mAdapter.getItem(position);
                // shows undo snack
                undoComponent = new UndoComponent<PhoneActivity>();
                // The undo message uses the call subject, or an empty string when the activity has
                // no call info.
                undoComponent.make(contentView, item, position, new UndoListener<PhoneActivity>() {
                    @Override
                    public void onUndo(PhoneActivity removedItem, int position) {
                        try {
                            // Undo writes the removed item back and flags an insertion at its old
                            // position.
                            syncDatabaseManager.addPhoneActivity(removedItem);
                            notifyRowUpdated(position, true);
                        } catch (Exception e) {
                            Logger.logApplicationException(e, PendingActivitiesAdapter.class.getName() + ".deleteButtonListener: Failed." );
                        }
                    }
                }, String.format(getString(R.string.pending_activities_activity_deleted),
                        item.getPhoneCallInfo() == null ? "" : item.getPhoneCallInfo().getSubject()));
                // marks the activity as removed in DB
                try {
                    int activityId = item.getPhoneActivityId();
                    // If this throws, notifyRowUpdated is skipped, so the next result falls back
                    // to whatever mPosition already holds, normally -1, which means a full
                    // refresh.
                    syncDatabaseManager.updateActivityState(activityId, BaseActivity.ActivityState.REMOVED, true, 0L);
                    notifyRowUpdated(position, false);
                } catch (Exception e) {
                    Logger.logApplicationException(e, PendingActivitiesAdapter.class.getName() + ".deleteButtonListener: Failed." );
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(mListView);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Null when no swipe happened during this fragment's life.
        if (undoComponent != null) {
            undoComponent.destroy();
        }
        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 gives no animation. Only entering animations get the listener, so
        // loading from here waits until the animation has ended.
        Animation animation = nextAnim == 0 ? null : AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (animation != null && enter) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    mSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    loadPendingActivities();
                }

                @Override
                public void onAnimationRepeat(Animation a) {}
            });
        }
        return animation;
    }

    /**
     * Loads pending activities from DB
     */
    private void loadPendingActivities() {
        // mAdapter is null until onCreateView has run.
        if (mAdapter != null) {
            // Builds a manager on the fragment's LoaderManager; the result arrives in
            // onLoaderResult or onLoaderError.
            AsyncDatabaseManager asyncDatabaseManager = new AsyncDatabaseManager(getLoaderManager());
            asyncDatabaseManager.getPendingRecords(Preferences.getCurrentUserId(), this);
        }
    }

    /**
     * Indicates that view has to be refreshed
     * @param position position of updated activity
     * @param created new activity has been added
     */
    private void notifyRowUpdated(int position, boolean created) {
        // Only records the change; nothing is redrawn until the next onLoaderResult.
        mPosition = position;
        mCreated = created;
    }

    @Override
    public void onLoaderResult(List<PhoneActivity> result) {
        mSpinner.setVisibility(View.GONE);
        // A null result and an empty list both take the empty branch.
        if (result != null && result.size() > 0) {
            showFab();
            mEmptyLabel.setVisibility(View.GONE);
            // The list is replaced first, then the kind of notification is chosen. For example,
            // swiping row 2 sets mPosition 2 and mCreated false, which gives onItemDeleted(2).
            // Undo sets mCreated true, which gives onItemInserted(2).
            mAdapter.setList(result);
            if (mPosition == -1) {
                mAdapter.onDataChanged();
            } else if (mCreated) {
                mAdapter.onItemInserted(mPosition);
            } else {
                mAdapter.onItemDeleted(mPosition);
            }
            if (hintControl == null) {
                hintControl = new HintControl(getActivity(), mHintLayout);
                // When no hint is needed, hintControl is still kept, so the check is not repeated.
                if (hintControl.isRequired()) {
                    mHintLayout.addView(hintControl.getView(true));
                }
            }
        } else {
            mEmptyLabel.setVisibility(View.VISIBLE);
            hideFab();
            // The empty case always does a full refresh, whatever mPosition holds.
            mAdapter.setList(null);
            mAdapter.onDataChanged();
        }
        //return to default value
        mPosition = -1;
    }

    private void showFab() {
        // Plays the slide-in only when the FAB is not already visible.
        if (mFabButton.getVisibility() != View.VISIBLE) {
            mFabButton.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            mFabButton.startAnimation(fadeIn);
        }
    }

    private void hideFab() {
        // The check waits for the undo snack's duration and reads the item count only when it
        // runs. So an undo that refills the list within that time keeps the FAB.
        mFabButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getContext is null once the fragment is detached; then the delayed check does
                // nothing.
                if (getContext() != null) {
                    int count = mAdapter.getItemCount();
                    if (count == 0 && mFabButton.getVisibility() == View.VISIBLE) {
                        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
                        mFabButton.startAnimation(fadeOut);
                        mFabButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, UndoComponent.SHOW_DURATION);
    }

    @OnClick(R.id.fab)
    void onSyncClick() {
        // Uses the application context, not this fragment, for the network check.
        Context context = TrackerApplication.getAppContext();
        final PendingActivitiesProvider provider = PendingActivitiesProvider.getInstance();
        // check internet connection
        if (!InternetUtils.hasAvailableNetwork(context)) {
            TrackerApplication.showToast(getString(R.string.pending_activities_no_internet));
            return;
        }
        final int userId = Preferences.getCurrentUserId();
        int pendingActivitiesCount = provider.getPendingActivitiesCount(userId);
        // With zero pending activities, a toast is shown instead of progress, but the sync thread
        // below is still started.
        if (pendingActivitiesCount > 0){
            mFabButton.showProgress(true);
        } else {
            TrackerApplication.showToast(getString(R.string.activities_no_items_sync));
        }
        // The Handler is bound to the main looper, so the code that touches the FAB runs on the UI
        // thread even though the sync runs elsewhere.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Activities still pending after the send mean the sync failed.
                    boolean hasPending = provider.hasPendingActivities(userId);
                    if (hasPending) {
                        // The user may have left the screen meanwhile, so the text comes from the
                        // application, not from this fragment.
                        TrackerApplication.showToast(R.string.pending_activities_sync_fail);
                    }
                    mFabButton.onProgressCompleted();
                }
            }
        };
        // Runs on the new thread; message 1 is sent only after sendPendingActivities returns.
        Runnable syncRunnable = () -> {
            provider.sendPendingActivities(context, userId, true);
            handler.sendEmptyMessage(1);
        };
        Thread syncThread = new Thread(syncRunnable, "Force sync pending activities");
        syncThread.start();
    }

    @Override
    public void onLoaderError(String message) {
        // Hides the spinner and shows the loader's error text as a toast; the list is left as it
        // was.
        mSpinner.setVisibility(View.GONE);
        TrackerApplication.showToast(message);
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_PENDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTitle() {
        return R.string.pending_list_drawer_title;
    }
}
