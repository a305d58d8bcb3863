package com.lanvora.crm.atracker.ui.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.ui.widget.DrawerItem;

/**
 * Binds MainActivity's views; drawer clicks reach onDrawerItemClick through the layout's onClick,
 * so no listener is set here.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The decor view is the root, so ids are looked up in the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or has the wrong type; the text names the field in
    // that error.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mDrawerListView = Utils.findRequiredViewAsType(source, R.id.left_drawer, "field 'mDrawerListView'", ScrollView.class);
    target.mLogoutItem = Utils.findRequiredViewAsType(source, R.id.drawer_item_logout, "field 'mLogoutItem'", DrawerItem.class);
    // drawer_item_login is bound here and also sits at index 4 of mDrawerItems.
    target.mLoginItem = Utils.findRequiredViewAsType(source, R.id.drawer_item_login, "field 'mLoginItem'", DrawerItem.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mEmailProgressBar = Utils.findRequiredViewAsType(source, R.id.email_progress, "field 'mEmailProgressBar'", ProgressBar.class);
    // Only a View is needed here, so no type check is made.
    target.mDimmedBackground = Utils.findRequiredView(source, R.id.email_background, "field 'mDimmedBackground'");
    // The list keeps the order of the ids, so a position equals the DRAWER_ITEM_* constant.
    target.mDrawerItems = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.drawer_item_call_log, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_messages_log, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_rules, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_pending, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_login, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_call_recording, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_faq, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_buy, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_send_log, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_about, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_item_settings, "field 'mDrawerItems'", DrawerItem.class),
        Utils.findRequiredViewAsType(source, R.id.drawer_global_item_rules, "field 'mDrawerItems'", DrawerItem.class));
  }

  /**
   * Subclasses must call super.unbind().
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here because target is cleared first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to its views.
    target.mDrawerLayout = null;
    target.mDrawerListView = null;
    target.mLogoutItem = null;
    target.mLoginItem = null;
    target.mToolbar = null;
    target.mEmailProgressBar = null;
    target.mDimmedBackground = null;
    target.mDrawerItems = null;
  }
}
