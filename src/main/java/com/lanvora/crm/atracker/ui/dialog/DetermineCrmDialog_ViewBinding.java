/*
 * Binds DetermineCrmDialog's single image field to its view by id, and fails with an exception if
 * the layout lacks it. unbind nulls that field and throws if called again, because the first call
 * clears the stored target.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class DetermineCrmDialog_ViewBinding implements Unbinder {
  private DetermineCrmDialog target;

  public DetermineCrmDialog_ViewBinding(DetermineCrmDialog target, View source) {
    this.target = target;

    target.mGuideImg = Utils.findRequiredViewAsType(source, R.id.guide_img, "field 'mGuideImg'", ImageView.class);
  }

  @Override
  public void unbind() {
    DetermineCrmDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGuideImg = null;
  }
}
