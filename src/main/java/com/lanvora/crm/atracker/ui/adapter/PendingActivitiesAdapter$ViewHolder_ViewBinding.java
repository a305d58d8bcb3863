/*
 * Attaches the subject, description and creation-time TextViews of a pending-activity row to a
 * PendingActivitiesAdapter.ViewHolder, and clears them on unbind.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class PendingActivitiesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PendingActivitiesAdapter.ViewHolder target;

  @UiThread
  public PendingActivitiesAdapter$ViewHolder_ViewBinding(PendingActivitiesAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the row or is not a TextView, so the row layout
    // must contain all three.
    target.mSubject = Utils.findRequiredViewAsType(source, R.id.subject, "field 'mSubject'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mCreationTime = Utils.findRequiredViewAsType(source, R.id.creation_time, "field 'mCreationTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PendingActivitiesAdapter.ViewHolder target = this.target;
    // A second unbind throws because the first has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSubject = null;
    target.mDescription = null;
    target.mCreationTime = null;
  }
}
