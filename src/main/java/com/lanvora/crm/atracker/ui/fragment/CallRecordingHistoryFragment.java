package com.lanvora.crm.atracker.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.db.manager.AsyncDatabaseManager;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DrawUtils;
import com.lanvora.crm.atracker.miscellaneous.FileUtils;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter.CallRecordHistoryItem;

import java.io.File;
import java.util.List;

/**
 * Lists the saved call recordings; a row plays its file and a swipe deletes the recording.
 */
public class CallRecordingHistoryFragment extends BaseFragment implements LoaderListener<CallRecordHistoryItem>,
        CallRecordingHistoryAdapter.OnRecordItemClickListener {

    private RecyclerView mListView;
    private TextView mEmptyText;
    private ProgressBar mSpinner;
    private CallRecordingHistoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_call_recording_history, container, false);
        mListView = view.findViewById(R.id.list_call_records);
        mEmptyText = view.findViewById(R.id.call_records_empty_text);
        mSpinner = view.findViewById(R.id.spinner);

        mAdapter = new CallRecordingHistoryAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Drag flags of 0 turn dragging off; only a left or right swipe is handled.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // Only during a swipe; dX tells which side the background is drawn on.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    DrawUtils.drawDeleteBackground(c, viewHolder.itemView, dX);
                }
                // Called after the background, so the row is drawn on top of it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row is read before deletion, because the file name is needed after the
                // database entry is gone.
                final CallRecordHistoryItem item = mAdapter.getItem(viewHolder.getAdapterPosition());
                new SyncDatabaseManager().deleteCallRecordItem(item);
                FileUtils.deleteFile(item.fileName);
                // The list is reloaded from the database instead of being changed in place.
                loadRecords();
            }
        };
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(mListView);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // 0 means no animation resource, and null lets the framework skip it.
        if (nextAnim == 0) {
            return null;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // Records are loaded once the enter animation ends, like the other lists.
        if (animation != null && enter) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    // The spinner shows while the screen slides in and hides in onLoaderResult or
                    // onLoaderError.
                    mSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // The fragment may be removed before the animation ends; loading then would
                    // need a detached LoaderManager.
                    if (isAdded()) {
                        loadRecords();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation a) {}
            });
        }
        return animation;
    }

    private void loadRecords() {
        // A new manager is made for each load; results reach onLoaderResult or onLoaderError.
        new AsyncDatabaseManager(getLoaderManager()).getCallRecords(this);
    }

    @Override
    public void onLoaderResult(List<CallRecordHistoryItem> result) {
        mSpinner.setVisibility(View.GONE);
        // A null result counts as empty and shows the empty text.
        mEmptyText.setVisibility(result == null || result.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.setItems(result);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderError(String errorText) {
        mSpinner.setVisibility(View.GONE);
        TrackerApplication.showToast(errorText);
    }

    @Override
    public void onPlayClicked(CallRecordHistoryItem item) {
        // The authority must match the provider declared for the package. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's paths.
        final Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".record_provider", new File(item.fileName));
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // Lets the player read the content URI without its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logApplicationException(e, CallRecordingHistoryFragment.class.getSimpleName() + ".onPlayClicked: no player.");
        }
    }

    @Override
    public int getActiveItemId() {
        return MainActivity.DRAWER_ITEM_CALL_RECORDING;
    }

    @Override
    public int getTitle() {
        return R.string.call_recording_drawer_title;
    }
}
