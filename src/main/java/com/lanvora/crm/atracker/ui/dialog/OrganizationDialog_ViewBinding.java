/*
 * Binds OrganizationDialog's RecyclerView field to its view by id, and fails with an exception if
 * the layout lacks it. unbind nulls the field and throws on a second call, since the first call
 * clears the stored target.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class OrganizationDialog_ViewBinding implements Unbinder {
  private OrganizationDialog target;

  public OrganizationDialog_ViewBinding(OrganizationDialog target, View source) {
    this.target = target;

    target.mOrganizationsList = Utils.findRequiredViewAsType(source, R.id.list_organizations, "field 'mOrganizationsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    OrganizationDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOrganizationsList = null;
  }
}
