/*
 * Connects LogListFragment's four view fields (the list, the floating button, the spinner and the
 * empty-text label) to views found by id in the inflated layout, and clears them on unbind. Each
 * lookup throws, naming the field, if the id is absent or the view has another type. unbind works
 * once: the target is dropped before the fields are nulled, so a repeat call fails the null check
 * with IllegalStateException. @CallSuper requires any override of unbind to call this one.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class LogListFragment_ViewBinding implements Unbinder {
  private LogListFragment target;

  @UiThread
  public LogListFragment_ViewBinding(LogListFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.log_list, "field 'mListView'", RecyclerView.class);
    target.mFloatingActionButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFloatingActionButton'", FloatingActionButton.class);
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", ProgressBar.class);
    target.mEmptyLogListText = Utils.findRequiredViewAsType(source, R.id.log_list_empty_text, "field 'mEmptyLogListText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LogListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mFloatingActionButton = null;
    target.mSpinner = null;
    target.mEmptyLogListText = null;
  }
}
