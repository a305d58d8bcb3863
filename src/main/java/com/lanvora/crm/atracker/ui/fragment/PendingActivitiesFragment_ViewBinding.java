package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

import mbanje.kurt.fabbutton.FabButton;

public class PendingActivitiesFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; the null check there makes a second unbind throw.
   */
  private PendingActivitiesFragment target;

  /**
   * Holds the FAB so that unbind can remove its click listener.
   */
  private View fabView;

  public PendingActivitiesFragment_ViewBinding(final PendingActivitiesFragment target,
      View source) {
    this.target = target;

    // Each required lookup throws when the id is missing or the view has another type, so a broken
    // layout fails as soon as it is bound.
    target.mEmptyLabel = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'mEmptyLabel'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.pendings_list, "field 'mListView'", RecyclerView.class);
    target.mHintLayout = Utils.findRequiredViewAsType(source, R.id.hint_Layout, "field 'mHintLayout'", FrameLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fab, "field 'mFabButton' and method 'onSyncClick'");
    target.mFabButton = Utils.castView(view, R.id.fab, "field 'mFabButton'", FabButton.class);
    fabView = view;
    // A debouncing listener routes FAB taps to onSyncClick and drops rapid repeat taps, so one
    // burst of taps starts one sync.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSyncClick();
      }
    });
    // The spinner is bound after the FAB, but the order does not matter because each lookup is
    // independent.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PendingActivitiesFragment target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyLabel = null;
    target.mListView = null;
    target.mHintLayout = null;
    target.mFabButton = null;
    target.mSpinner = null;

    // Detaches the listener so the FAB stops calling onSyncClick on the fragment.
    fabView.setOnClickListener(null);
    fabView = null;


  }
}
