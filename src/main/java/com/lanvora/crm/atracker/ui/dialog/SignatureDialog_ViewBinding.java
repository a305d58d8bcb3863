/*
 * Assigns SignatureDialog's text field from the inflated view, failing with the field name if the
 * view is missing. unbind clears the field and rejects a second call.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class SignatureDialog_ViewBinding implements Unbinder {
  private SignatureDialog target;

  public SignatureDialog_ViewBinding(SignatureDialog target, View source) {
    this.target = target;

    target.mSignature = Utils.findRequiredViewAsType(source, R.id.signature, "field 'mSignature'", EditText.class);
  }

  @Override
  public void unbind() {
    SignatureDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSignature = null;
  }
}
