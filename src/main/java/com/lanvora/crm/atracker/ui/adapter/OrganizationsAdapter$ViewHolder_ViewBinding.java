/*
 * Attaches the organization name TextView found in a row view to an
 * OrganizationsAdapter.ViewHolder, and detaches it again on unbind.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class OrganizationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OrganizationsAdapter.ViewHolder target;

  @UiThread
  public OrganizationsAdapter$ViewHolder_ViewBinding(OrganizationsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Throws if the row has no txt_name view or that view is not a TextView.
    target.mOrganizationName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'mOrganizationName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrganizationsAdapter.ViewHolder target = this.target;
    // Clearing target first makes a second unbind call fail here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOrganizationName = null;
  }
}
