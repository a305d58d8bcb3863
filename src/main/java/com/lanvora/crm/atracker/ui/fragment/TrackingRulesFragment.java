/*
 * Shows the current user's tracking rules in a swipeable list. Rules load through an async
 * database manager once the fragment's enter animation ends, and results arrive in onLoaderResult.
 * Swiping a row sets that rule to NOT_SPECIFIED through a sync database manager and offers an undo
 * that re-adds the rule. Each swipe or undo records one pending row change in mPosition and
 * mCreated. The next load result uses it to animate that single row instead of refreshing the
 * whole list. The options menu imports rules from a picked file and exports them to storage after
 * a write-permission check.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.AsyncDatabaseManager;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.LoaderListener;
import com.lanvora.crm.atracker.listener.UndoListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DrawUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.TrackingRulesImporter;
import com.lanvora.crm.atracker.miscellaneous.UndoComponent;
import com.lanvora.crm.atracker.miscellaneous.exceptions.TrackerApplicationException;
import com.lanvora.crm.atracker.ui.activity.MainActivity;
import com.lanvora.crm.atracker.ui.adapter.TrackingRulesAdapter;
import com.lanvora.crm.atracker.ui.dialog.ChangeDecisionDialog;
import com.lanvora.crm.atracker.ui.widget.HintControl;

import java.util.List;

public class TrackingRulesFragment extends BaseFragment implements LoaderListener<TrackingRule> {
	/**
	 * The request code passed to the write-storage permission request made before an export.
	 */
	private static final int WRITE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Matched in onActivityResult to recognise a result from the file picker started in
	 * openFileExplorer.
	 */
	private static final int FILE_PICK_CODE = 201;
	@BindView(R.id.tracking_rules_empty_text)
	TextView mEmptyRules;

	@BindView(R.id.hint_Layout)
	FrameLayout mHintLayout;

	@BindView(R.id.list_rules)
	RecyclerView mListRules;

	@BindView(R.id.spinner)
	ProgressBar mSpinner;

	/**
	 * Created in onCreateView from the fragment's loader manager. loadRules uses it and delivers
	 * results back to this fragment.
	 */
	AsyncDatabaseManager asyncDatabaseManager;

	HintControl hintControl;

	/**
	 * Holds the undo offer for the most recent swipe. Each swipe replaces it, and it is destroyed
	 * after an import and in onDestroy.
	 */
	UndoComponent<TrackingRule> undoComponent;

	private TrackingRulesAdapter mAdapter;

	/**
	 * When mPosition is set, true means the pending change is a re-insert from undo and false
	 * means a removal from a swipe.
	 */
	private boolean mCreated;
	// -1 means no pending single-row change, so the whole list is refreshed
	private int mPosition = -1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick from openFileExplorer is handled here; every other result goes to
		// the superclass. An import failure shows the exception's message as a toast. On success,
		// any pending undo offer for a swiped rule is destroyed.
		if (FILE_PICK_CODE == requestCode && Activity.RESULT_OK == resultCode) {
			try {
				TrackingRulesImporter.importTrackingRules(data.getData());
				if (undoComponent != null) {
					undoComponent.destroy();
				}
				TrackerApplication.showToast("Tracking rules successfully imported.");
			} catch (TrackerApplicationException ex) {
				TrackerApplication.showToast(ex.getMessage());
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_tracking_rules, container, false);
		ButterKnife.bind(this, contentView);
		setHasOptionsMenu(true);
		asyncDatabaseManager = new AsyncDatabaseManager(getLoaderManager());
		mAdapter = new TrackingRulesAdapter(this);
		mListRules.setAdapter(mAdapter);
		mListRules.setLayoutManager(new LinearLayoutManager(getContext()));
		SyncDatabaseManager syncDatabaseManager = new SyncDatabaseManager();
		mListRules.setHasFixedSize(true);
		// The first argument disables drag directions, so rows can only be swiped, either left or
		// right. onMove returns false for the same reason.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				// The delete background is drawn only while a row is being swiped. It is drawn
				// first so that the default drawing of the shifted row then sits on top of it.
				if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
					DrawUtils.drawDeleteBackground(c, viewHolder.itemView, dX);
				}
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				int position = viewHolder.getAdapterPosition();
				TrackingRule trackingRule = mAdapter.getItem(position);
				undoComponent = new UndoComponent<>();
				undoComponent.make(contentView, trackingRule, position, new UndoListener<TrackingRule>() {
					@Override
					public void onUndo(TrackingRule rule, int pos) {
						syncDatabaseManager.addRule(Preferences.getCurrentUserId(), rule.getLookupKey(), rule.getCallsRuleType(),
								rule.getMessagesRuleType());
						notifyRowUpdated(pos, true);
					}
				}, String.format(getString(R.string.rules_rule_deleted), trackingRule.getName()));
				syncDatabaseManager.updateRule(trackingRule.getId(), TrackingRule.RuleType.NOT_SPECIFIED);
				notifyRowUpdated(position, false);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(mListRules);
		DefaultItemAnimator animator = new DefaultItemAnimator();
		mListRules.setItemAnimator(animator);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (undoComponent != null) {
			undoComponent.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_rules_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.action_import == id) {
			openFileExplorer();
			return true;
		}
		if (R.id.action_export == id) {
			// Without the write permission, a permission request is started and false is returned,
			// so this menu selection ends without exporting.
			if (!runStoragePermissionsCheck()) {
				return false;
			} else {
				try {
					TrackingRulesImporter.exportTrackingRules();
					TrackerApplication.showToast("Tracking rules successfully exported to\n" + TrackingRulesImporter.getPrettyPath());
				} catch (TrackerApplicationException ex) {
					Logger.logApplicationException(ex, "TrackingRulesFragment");
					TrackerApplication.showToast(ex.getMessage());
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean runStoragePermissionsCheck() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_PERMISSION_REQUEST_CODE);
			return false;
		} else {
			return true;
		}
	}

	private void openFileExplorer() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(TrackingRulesImporter.getDefaultPath(), "application/octet-stream");
		// If no activity can handle the intent, nothing happens. This avoids the exception
		// startActivityForResult would throw when no activity resolves.
		if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
			return;
		}
		startActivityForResult(Intent.createChooser(intent, "Select a file to import"), FILE_PICK_CODE);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// A nextAnim of 0 returns no animation, so this path triggers no rule load. Only an
		// entering animation gets the listener: it shows the spinner at start and loads the rules
		// when the animation ends.
		Animation anim = nextAnim == 0 ? null : AnimationUtils.loadAnimation(getActivity(), nextAnim);
		if (null != anim) {
			if (enter) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mSpinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						loadRules();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}
		return anim;
	}

	private void loadRules() {
		// mAdapter is created in onCreateView; the check skips loading if the animation ends
		// before the view exists.
		if (mAdapter != null) {
			asyncDatabaseManager.getRules(Preferences.getCurrentUserId(), TrackingRulesFragment.this);
		}
	}

	/**
	 * Only records the change for the next onLoaderResult, which applies it and then resets
	 * mPosition to -1.
	 */
	private void notifyRowUpdated(int position, boolean created) {
		mPosition = position;
		mCreated = created;
	}

	/**
	 * When the dialog's listener runs, both selected decisions are written synchronously for this
	 * rule and the dialog is dismissed.
	 */
	public void showChangeDecisionDialog(TrackingRule rule) {
		final ChangeDecisionDialog changeDialog = new ChangeDecisionDialog(getActivity(), rule, mListRules);
		changeDialog.setListener(new Runnable() {
			@Override
			public void run() {
				ChangeDecisionDialog.Decisions decisions = changeDialog.getSelectedDecisions();
				new SyncDatabaseManager().updateRule(rule.getId(), decisions.callsDecision, decisions.messagesDecision);
				changeDialog.dismiss();
			}
		});
		changeDialog.show();
	}

	@Override
	public void onLoaderResult(List<TrackingRule> result) {
		mSpinner.setVisibility(View.GONE);
		// Rules are filled in with contact data before reaching the adapter. For example, a swipe
		// on row 3 leaves mPosition at 3 and mCreated false, so this result calls
		// onItemDeleted(3). If mPosition is still -1, the whole list is refreshed instead.
		if (result != null && result.size() > 0) {
			final List<TrackingRule> populatedResult = ContactsUtils.populateTrackingRules(getActivity().getApplicationContext(), result);
			mEmptyRules.setVisibility(View.GONE);
			mAdapter.setRules(populatedResult);
			if (-1 == mPosition) {
				mAdapter.onDataChanged();
			} else {
				if (mCreated) {
					mAdapter.onItemInserted(mPosition);
				} else {
					mAdapter.onItemDeleted(mPosition);
				}
			}
			// The hint control is created only on the first non-empty result. Its view is added to
			// the hint layout only when isRequired reports true.
			if (null == hintControl) {
				hintControl = new HintControl(getActivity(), mHintLayout);
				if (hintControl.isRequired())
					mHintLayout.addView(hintControl.getView(true));
			}
		} else {
			//no items case
			mEmptyRules.setVisibility(View.VISIBLE);
			mAdapter.setRules(null);
			mAdapter.onDataChanged();
		}

		// Reset on both the empty and non-empty paths, so a recorded row change applies to exactly
		// one load result.
		mPosition = -1;
	}

	@Override
	public void onLoaderError(String message) {
		// Hides the spinner and shows the loader's message as a toast; the list keeps whatever it
		// last showed.
		mSpinner.setVisibility(View.GONE);
		TrackerApplication.showToast(message);
	}

	@Override
	public int getActiveItemId() {
		return MainActivity.DRAWER_ITEM_RULES;
	}

	@Override
	public int getTitle() {
		return R.string.rules_drawer_title;
	}
}
