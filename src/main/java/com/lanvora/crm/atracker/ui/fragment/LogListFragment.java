/*
 * Base screen for a list of logged phone activities. Subclasses supply the adapter, permission
 * checks, activity type and the actual loading. Loading starts from updateList, which runs after
 * qualifying entry animations end, and from getItems, which also runs whenever the observed
 * activity table changes while the fragment is resumed. Two result paths share one adapter: the
 * listener from getLoaderListener receives PhoneActivityInfo rows and shows or hides the list,
 * while this class's own onLoaderResult receives PhoneActivity rows. A search field in the options
 * menu filters the adapter and keeps its text in a static field so later instances reapply it. The
 * floating button and showDecisionDialog lead either to AskDecisionActivity or to a
 * CreateCrmFragment.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.AsyncDatabaseManager;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.db.tables.PhoneActivityTable;
import com.lanvora.crm.atracker.listener.CustomContentObserver;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.listener.OnObserverChangeListener;
import com.lanvora.crm.atracker.miscellaneous.DialogUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.SearchUtils;
import com.lanvora.crm.atracker.ui.activity.AskDecisionActivity;
import com.lanvora.crm.atracker.ui.adapter.LogListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public abstract class LogListFragment extends BaseFragment implements OnObserverChangeListener, LoaderListener<PhoneActivity> {

    @BindView(R.id.log_list)
    RecyclerView mListView;
    @BindView(R.id.fab)
    FloatingActionButton mFloatingActionButton;
    @BindView(R.id.spinner)
    ProgressBar mSpinner;
    @BindView(R.id.log_list_empty_text)
    TextView mEmptyLogListText;

    /**
     * Static, so the last search text is shared by every instance of every subclass and outlives
     * any one fragment; it is null until the user first types.
     */
    private static String sQuery;
    private SearchView mSearchView;
    protected LogListAdapter mLogListAdapter;
    /**
     * Created lazily by getLoaderListener and then reused, so every info load reports to the same
     * listener.
     */
    private LoaderListener<PhoneActivityInfo> mLoaderListener;
    /**
     * Replaced on each onResume and unregistered in onPause, so table changes are observed only
     * while the fragment is resumed.
     */
    private CustomContentObserver mObserver;
    AsyncDatabaseManager asyncDatabaseManager;

    protected abstract LogListAdapter getAdapter();

    /**
     * Called on every change to the observed table, and by updateList just before
     * startAsyncLoader.
     */
    public abstract void getItems();

    protected abstract boolean checkLogPermissions();

    protected abstract boolean checkPermissions();

    protected abstract int getIntentLogIdFieldResId();

    protected abstract PhoneActivity.Type getActivitiesType();

    protected abstract void startAsyncLoader();

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_call_log, container, false);
        ButterKnife.bind(this, v);

        asyncDatabaseManager = new AsyncDatabaseManager(getLoaderManager());

        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mListView.setHasFixedSize(true);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A downward scroll of more than 10 pixels hides the button and any upward scroll
                // shows it again; downward steps of 1 to 10 pixels leave it unchanged.
                if (dy > 10) {
                    mFloatingActionButton.hide();
                } else if (dy < 0) {
                    mFloatingActionButton.show();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        setHasOptionsMenu(true);

        setupFab();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mObserver = new CustomContentObserver(new Handler());
        mObserver.registerListener(this);
        // notifyForDescendants is true, so changes to URIs below the table's content URI also
        // reach onChange.
        getActivity().getContentResolver().registerContentObserver(PhoneActivityTable.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onPause() {
        // The null check covers a pause with no observer registered yet.
        if (mObserver != null) {
            mObserver.unregisterListener(this);
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
        }

        super.onPause();
    }

    @Override
    public void onChange() {
        getItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_log, menu);
        setupFilterMenu(menu);
    }

    private void setupFilterMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_item_filter);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        EditText et = mSearchView.findViewById(R.id.search_src_text);
        SearchUtils.setupSearchFiled(et, getContext());
        // Below Lollipop the maximum width is raised to Integer.MAX_VALUE so the expanded search
        // field is not capped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mSearchView.setMaxWidth(Integer.MAX_VALUE);
        }
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only drops focus; returning false leaves SearchView's default submit handling in
                // place.
                mSearchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored before filtering so the text is kept even when no adapter exists yet;
                // getLoaderListener reapplies it when data arrives.
                sQuery = newText;
                if (mLogListAdapter != null) {
                    mLogListAdapter.onFilterValueChange(newText);
                }
                return false;
            }
        });

        // Restores the last search when the menu is rebuilt. setQuery with submit true also runs
        // the change and submit callbacks above, which refilters the adapter and clears focus.
        if (sQuery != null) {
            et.setText(sQuery);
            mSearchView.setQuery(sQuery, true);
        }
    }

    private void setupFab() {
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the connection state is not SUCCESS, the button goes to showDecisionDialog
                // with no contact and no log. Otherwise it opens a blank CreateCrmFragment, but
                // only if checkPermissions passes.
                if (Preferences.getConnectionState() != Preferences.ConnectionState.SUCCESS) {
                    showDecisionDialog(null, null);
                } else {
                    if (checkPermissions()) {
                        openFragment(new CreateCrmFragment(), false);
                    }
                }
            }
        });

        // ColorStateList uses the color of the first row whose states all match, pairing rows with
        // the colors array by index. An enabled button therefore matches the first row and gets
        // pink_200.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[]{
                ContextCompat.getColor(getContext(), R.color.pink_200),
                ContextCompat.getColor(getContext(), R.color.pink_200),
                ContextCompat.getColor(getContext(), R.color.pink_700),
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        mFloatingActionButton.setBackgroundTintList(colorStateList);
        mFloatingActionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.pink_400));
    }

    private void renderEmptyPlaceholder() {
        mEmptyLogListText.setVisibility(View.VISIBLE);
        // Any type other than MESSAGE is labelled "Call".
        mEmptyLogListText.setText(String.format(getString(R.string.activities_log_empty_label), getActivitiesType() == PhoneActivity.Type.MESSAGE ? "Message" : "Call"));
    }

    protected LoaderListener<PhoneActivityInfo> getLoaderListener() {
        if (mLoaderListener == null) {
            mLoaderListener = new LoaderListener<PhoneActivityInfo>() {
                @Override
                public void onLoaderResult(List<PhoneActivityInfo> logs) {
                    // Null and empty results both show the placeholder and hide the list.
                    if (logs == null || logs.isEmpty()) {
                        renderEmptyPlaceholder();
                        mListView.setVisibility(View.GONE);
                    } else {
                        mEmptyLogListText.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        getAdapter().setLogs(logs);
                    }
                    // Reapplies the saved search so newly loaded data is already filtered.
                    if (sQuery != null) {
                        getAdapter().onFilterValueChange(sQuery);
                    }
                    // The adapter is attached on the first result only; later results just notify
                    // it of the change.
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(getAdapter());
                    } else {
                        getAdapter().notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaderError(String errorText) {
                    mSpinner.setVisibility(View.GONE);
                    TrackerApplication.showToast(errorText);
                }
            };
        }
        return mLoaderListener;
    }

    /*
     * Update and render the log list
     */
    public void updateList() {
        // Nothing can be rendered until the list view is bound.
        if (mListView == null) {
            return;
        }

        // Without log permission no load starts. The placeholder is shown and any spinner an entry
        // animation turned on is hidden.
        if (!checkLogPermissions()) {
            renderEmptyPlaceholder();
            mSpinner.setVisibility(View.GONE);
            return;
        }

        getItems();
        startAsyncLoader();
    }

    public void showDecisionDialog(String lookupKey, PhoneActivityInfo log) {
        if (!checkPermissions()) {
            return;
        }

        // -1 stands for no log in the intent extra, as when the floating button calls with null.
        int logId = -1;
        if (log != null) {
            logId = log.getId();
        }

        SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
        // lookupKey may be null here, as it is when the floating button opens this.
        TrackingRule rule = syncDatabaseManager.getRuleByLookupKey(Preferences.getCurrentUserId(), lookupKey);

        // The choice depends on the log, the stored rule and this fragment's activity type. Any
        // result other than CONFIGURATION_DIALOG opens the create screen.
        DialogUtils.DialogType dialogType = DialogUtils.chooseDialogToShow(true, log, getContext(), rule, false, getActivitiesType());

        if (dialogType == DialogUtils.DialogType.CONFIGURATION_DIALOG) {
            Intent intent = new Intent(getContext(), AskDecisionActivity.class);

            // The lookup extra is added only when a key exists, but the log id extra is always
            // sent.
            if (lookupKey!= null)
                intent.putExtra(getContext().getString(R.string.lookup_intent_key), lookupKey);

            intent.putExtra(getContext().getString(getIntentLogIdFieldResId()), logId);

            // Extra keys are read from string resources, so the receiving activity must use the
            // same resources to find them.
            intent.putExtra(getContext().getString(R.string.ignore_rules), true);
            intent.putExtra(getContext().getString(R.string.allow_remember_my_choice), false);
            intent.putExtra(getString(R.string.from_call_log_intent_key), true);

            getContext().startActivity(intent);
        } else {
            CreateCrmFragment createCrmFragment = new CreateCrmFragment();

            createCrmFragment.setActivityInfo(log, lookupKey, null);
            createCrmFragment.setActivityType(getActivitiesType());

            openFragment(createCrmFragment, false);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource was given. Returning null keeps the default
        // transition and starts no load from here.
        if (nextAnim == 0) {
            return null;
        }
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        if (animation == null) {
            return null;
        }

        // Only entering transitions, or any transition using slide_in_left, start a load. The
        // spinner appears when the animation starts and the list loads when it ends.
        if (enter || nextAnim == R.anim.slide_in_left) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fragment may have been removed while the animation ran; updating it then
                    // would touch views of a detached fragment.
                    if (isAdded()) {
                        updateList();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return animation;
    }

    /**
     * Exposes the RecyclerView as a plain ViewGroup.
     */
    public ViewGroup getViewGroup() {
        return mListView;
    }

    @Override
    public void onLoaderResult(List<PhoneActivity> logs) {
        // Handles PhoneActivity results by replacing the adapter's activities and redrawing.
        // Unlike the info listener, it never attaches the adapter and never touches the
        // placeholder.
        mSpinner.setVisibility(View.GONE);
        getAdapter().setActivities(logs);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaderError(String errorText) {
        mSpinner.setVisibility(View.GONE);
        TrackerApplication.showToast(errorText);
    }
}
