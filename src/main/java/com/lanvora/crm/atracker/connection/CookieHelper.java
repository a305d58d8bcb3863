package com.lanvora.crm.atracker.connection;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Contains utility methods for cookie handling
 */
public final class CookieHelper {
  private CookieHelper() {
  }

  /**
   * Removes all cookies from CookieManager.
   *
   * @param context context used to create the CookieSyncManager on older devices
   */
  @SuppressWarnings("deprecation")
  public static void clearAllCookies(Context context) {
    // From API 22, removal is asynchronous and flush() persists it. Older devices need
    // CookieSyncManager around the removal, and sync() to write it out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      CookieManager cookieManager = CookieManager.getInstance();
      // A null callback means the result of the removal is not awaited.
      cookieManager.removeAllCookies(null);
      cookieManager.flush();
    } else {
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
      cookieSyncManager.startSync();
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      cookieManager.removeSessionCookie();
      cookieSyncManager.stopSync();
      cookieSyncManager.sync();
    }
  }
}
