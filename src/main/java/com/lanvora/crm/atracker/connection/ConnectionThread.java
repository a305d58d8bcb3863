/*
 * Tests the stored CRM connection settings on a worker thread and reports each stage through
 * ConnectionThreadListener. run checks the settings, then tries to log in to each candidate host
 * in turn, while LoginOperation fills organizationInfoList through onNewOrganizations. It then
 * picks one organization, checks access to it, and saves its details in Preferences. Dialogs for
 * untrusted certificates and for choosing an organization are shown on the UI thread, and the
 * worker thread blocks on a private lock until the user answers. isAlreadyAskedToAllowUntrasted is
 * shared across these steps so that each run asks about certificates at most once.
 */
package com.lanvora.crm.atracker.connection;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.crm2013.WhoAmICrm2013Operation;
import com.lanvora.crm.atracker.connection.crmOld.RetrievePolicyOperation;
import com.lanvora.crm.atracker.connection.onpremise.RetrieveCrmTicketOnPremiseOperation;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.listener.OrganizationPickedListener;
import com.lanvora.crm.atracker.listener.OrganizationsListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.HostAddressUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.Preferences.ConnectionState;
import com.lanvora.crm.atracker.miscellaneous.UserIdentity;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.lanvora.crm.atracker.ui.dialog.OrganizationDialog;

import java.util.ArrayList;

/**
 * run blocks in wait calls while dialogs are shown through runOnUiThread, so it must execute on a
 * thread other than the UI thread, or the dialogs could never be answered.
 */
public class ConnectionThread extends Thread implements OrganizationsListener {

  public interface ConnectionThreadListener {
    /**
     * Called from the worker thread: NONE for missing settings, PROGRESS once they pass, then
     * SUCCESS with the organization friendly name or FAILURE with a message.
     */
    void onNewConnectionState(ConnectionState state, String message, String organizationName);
  }

  private ArrayList<OrganizationInfo> organizationInfoList;
  private OrganizationInfo organizationToUse = null;
  private boolean isAlreadyAskedToAllowUntrasted = false;
  private Activity parentActivity;
  private ConnectionThreadListener listener;

  public ConnectionThread(Activity parentActivity, ConnectionThreadListener listener) {
    super();
    this.parentActivity = parentActivity;
    this.listener = listener;
  }

  @Override
  public void run() {
    // Both are reset at the start of every run, so organizations reported by every login attempt
    // in this run accumulate in one list.
    isAlreadyAskedToAllowUntrasted = false;
    organizationInfoList = new ArrayList<>();
    String password = Preferences.getCryptedPassword();
    String userName = Preferences.getCryptedUserName();
    boolean isOnline = Preferences.getUseCrmOnline();
    String url = Preferences.getUrl();
    AuthType authType = Preferences.getAuthType();
    String[] urlArr = null;
    int urlIndex = 0;
    boolean success = false;
    LoginOperation loginOperation = null;
    
    // Each missing setting ends the run with NONE before PROGRESS is ever reported; a URL is
    // required only for on-premise.
    if (TextUtils.isEmpty(userName)) {
      listener.onNewConnectionState(ConnectionState.NONE, parentActivity.getString(R.string.connection_please_enter_user_name), null);
      return;
    }

    if (TextUtils.isEmpty(password)) {
      listener.onNewConnectionState(ConnectionState.NONE, parentActivity.getString(R.string.connection_please_enter_password), null);
      return;
    }

    if (!isOnline && TextUtils.isEmpty(url)) {
      listener.onNewConnectionState(ConnectionState.NONE, parentActivity.getString(R.string.connection_please_specify_url), null);
      return;
    }

    listener.onNewConnectionState(ConnectionState.PROGRESS, null, null);

    if (isOnline) {
      // For CRM Online these regional hosts are tried in order until one logs in; on-premise has
      // only the stored URL.
      urlArr = new String[]{"crm.dynamics.com", "crm2.dynamics.com", "crm3.dynamics.com", "crm4.dynamics.com",
          "crm5.dynamics.com", "crm6.dynamics.com", "crm7.dynamics.com", "crm8.dynamics.com", "crm9.dynamics.com", "crm11.dynamics.com"};
    } else {
      // on-premise
      urlArr = new String[]{url};
    }

    for (urlIndex = 0; urlIndex < urlArr.length; urlIndex++) {
      loginOperation = new LoginOperation(urlArr[urlIndex],
              authType,
              userName,
              password,
              isOnline,
              false,
              this,
              this);
      success = loginOperation.execute(parentActivity);
      // exit immediately without updating the state if the thread has been interrupted
      if (Thread.interrupted()) return;
      if (success) break;
      boolean hasUntrusted = loginOperation.isUntrusedCertificatteIssue();
      // The user is asked once per run. If they accept, urlIndex is decremented so that the loop
      // increment retries the same host with untrusted certificates now allowed.
      if (hasUntrusted && !isAlreadyAskedToAllowUntrasted && !Preferences.getAllowNotTrustedServerCertificates()) {
        askAllowUntrustedServer();
        if (Preferences.getAllowNotTrustedServerCertificates()) {
          urlIndex--;
        }
      }
    }

    // After a break, urlIndex still points at the host that succeeded, and that host is saved as
    // the URL. checkAndSaveOrganizationInfo reads it back through Preferences.getUrl for auth
    // types other than CRM 2013.
    if (!loginOperation.hasError()) {
      String connectionStateMessage = parentActivity.getString(R.string.connection_state_successful);
      Preferences.setAuthType(loginOperation.getAuthenticationType());
      Preferences.setUrl(urlArr[urlIndex]);

      // One organization is used directly. None leaves organizationToUse null, which ends in
      // FAILURE. Several open a picker that blocks until one is chosen.
      if (organizationInfoList.size() == 1) {
        organizationToUse = organizationInfoList.get(0);
      } else if (organizationInfoList.size() < 1 && !loginOperation.hasError()) {
        organizationToUse = null;
      } else if (organizationInfoList.size() > 1) {
        askOrganizationFromList();
      }

      if (organizationToUse != null) {
        if (checkAndSaveOrganizationInfo(organizationToUse, connectionStateMessage, loginOperation)) {
          SyncDatabaseManager databaseManager = new SyncDatabaseManager();
          String userEmail = UserIdentity.parseUserName(userName);
          String crmServiceUrl = organizationToUse.getCrmServiceUrl();
          String organizationName = organizationToUse.getOrganizationName();
          // The user id is looked up by the e-mail parsed from the user name together with the
          // organization's service URL and name.
          Preferences.setCurrentUserId(databaseManager.getUserId(userEmail, crmServiceUrl, organizationName));
          
          // The friendly name was written to Preferences by checkAndSaveOrganizationInfo just
          // above.
          listener.onNewConnectionState(ConnectionState.SUCCESS, connectionStateMessage, Preferences.getOrganizationFriendlyName());
        } else {
          listener.onNewConnectionState(ConnectionState.FAILURE, parentActivity.getString(R.string.connection_checking_organization_service_url_failed), null);
        }
      } else {
        listener.onNewConnectionState(ConnectionState.FAILURE, parentActivity.getString(R.string.connection_no_organizations_found), null);
      }
    } else {
      String errorMessage = null;
      if (loginOperation.isUntrusedCertificatteIssue()) {
        // When the loop has run through every host, urlIndex equals urlArr.length, so urlIndex - 1
        // names the last host tried; for on-premise that is urlArr[0].
        errorMessage = parentActivity.getString(R.string.connection_not_trusted_error, urlArr[urlIndex - 1]);
      } else {
        errorMessage = loginOperation.getErrorMessage();
      }
      listener.onNewConnectionState(ConnectionState.FAILURE, errorMessage, null);
    }
  }

  @Override
  public void onNewOrganizations(OrganizationInfo[] organizations) {
    // Null arrays are ignored, and nothing is added once this thread is interrupted.
    if (isInterrupted() || organizations == null) return;

    for (int i = 0; i < organizations.length; i++) {
      organizationInfoList.add(organizations[i]);
    }
  }

  /**
   * Shows the untrusted-certificate dialog on the UI thread and blocks the caller until either
   * button is pressed. Only Continue stores the permission in Preferences, and callers read that
   * preference afterwards to decide whether to retry.
   */
  private void askAllowUntrustedServer() {
    final Object lock = new Object();
    // The lock is taken before the runnable is posted, and wait releases it. A button's
    // synchronized notify can therefore only run once this thread is already waiting, so the
    // wakeup cannot be lost.
    synchronized (lock) {
      Runnable checkToAllowNotTrustedRunnable = new Runnable() {
        @Override
        public void run() {
          BaseCustomDialog not_trusted_dlg = new BaseCustomDialog(parentActivity);
          not_trusted_dlg.setTitle(R.string.connection_not_trusted_alert_title);
          not_trusted_dlg.setMessage(parentActivity.getString(R.string.connection_not_trusted_alert_message));
          not_trusted_dlg.setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              Preferences.setAllowNotTrustedServerCertificates(true);
              dialog.dismiss();
              synchronized (lock) {
                lock.notify();
              }

            }
          });
          not_trusted_dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              synchronized (lock) {
                lock.notify();
              }

            }
          });
          not_trusted_dlg.show();
          // The flag is set when the dialog is shown, which is before any button can notify, so
          // the caller sees it set after the wait returns.
          isAlreadyAskedToAllowUntrasted = true;
        }
      };
      parentActivity.runOnUiThread(checkToAllowNotTrustedRunnable);
      try {
        lock.wait();
      } catch (InterruptedException e) {
        // An interrupt ends the wait with only a log entry; callers then act on whatever the
        // preference currently holds.
        Logger.logApplicationException(e, ConnectionThread.class.toString() + ".run: waiting of answer to allow untrusted has been interrupted.");
      }
    }
  }

  /**
   * Shows the organization list on the UI thread and blocks until an entry is picked. The pick is
   * written to organizationToUse before notify, so run sees it once the wait returns.
   */
  private void askOrganizationFromList() {
    final Object lock = new Object();
    Runnable askToOrganizationRunnable = new Runnable() {
      @Override
      public void run() {
        final OrganizationDialog organizationDialog = new OrganizationDialog(parentActivity, organizationInfoList, null);
        organizationDialog.setOnItemClickListener(new OrganizationPickedListener() {

          @Override
          public void onOrganizationPicked(OrganizationInfo info) {
            organizationToUse = info;
            organizationDialog.dismiss();
            synchronized (lock) {
              lock.notify();
            }
          }
        });
        organizationDialog.show();
      }
    };
    // Posting inside the synchronized block keeps the pick's notify from running before the wait,
    // as in askAllowUntrustedServer.
    synchronized (lock) {
      parentActivity.runOnUiThread(askToOrganizationRunnable);
      try {
        lock.wait();
      } catch (InterruptedException e) {
        Logger.logApplicationException(e, ConnectionThread.class.toString() + ".onTestConnectionClickAction.connectionThread.run: askToOrganizationRunnable in UI thread has been interrupted");
      }
    }
  }

  /**
   * Checks that the organization's service is accessible with the current authentication,
   * asking to allow an untrusted server certificate if needed.
   * If OK, saves the organization's CRM Service URL, names and host address in Preferences.
   * @param organizationInfo organization to check
   * @param successMessage connection state message
   * @param loginOperation completed login operation
   */
  private boolean checkAndSaveOrganizationInfo(OrganizationInfo organizationInfo, String successMessage, LoginOperation loginOperation) {
    try {
      AuthType authType = loginOperation.getAuthenticationType();
      boolean success = true;

      // At most two attempts. A second one happens only when the first failed on an untrusted
      // certificate, the user had not yet been asked, and the user then allowed such certificates.
      for (int tryNum = 0; tryNum < 2; tryNum++) {
        BaseOperation checkAccessToOrganizationOperation = null;

        // CRM 2013 auth checks the organization's own service URL with the login's credentials.
        // Older auth types check the host URL stored by run, either online or on-premise with the
        // organization name.
        if (authType.isCrm2013()) {
          checkAccessToOrganizationOperation = new WhoAmICrm2013Operation(organizationInfo.getCrmServiceUrl(), authType, loginOperation.getOfficeCredentials(), loginOperation.getAdfsCredentials());
        } else {
          if (Preferences.getUseCrmOnline()) {
            checkAccessToOrganizationOperation = new RetrievePolicyOperation(Preferences.getUrl());
          } else {
            checkAccessToOrganizationOperation = new RetrieveCrmTicketOnPremiseOperation(Preferences.getUrl(), organizationInfo.getOrganizationName());
          }
        }

        success = checkAccessToOrganizationOperation.execute(parentActivity);
        if (success) {
          break;
        } else {
          // Any other failure, or a certificate failure after the user was already asked, shows
          // the error on the UI thread without waiting and gives up. On a second attempt the flag
          // is always set, so a repeat failure ends here.
          if (!checkAccessToOrganizationOperation.isUntrusedCertificatteIssue() || isAlreadyAskedToAllowUntrasted) {
            final String error = checkAccessToOrganizationOperation.getErrorMessage();
            parentActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final BaseCustomDialog alertDialog = new BaseCustomDialog(parentActivity);
                alertDialog.setTitle(R.string.connection_authentication_failed);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                  }
                });
                alertDialog.setMessage(error);
                alertDialog.show();
              }
            });
            return false;
          } else {
            askAllowUntrustedServer();
            if (!Preferences.getAllowNotTrustedServerCertificates()) {
              return false;
            }
          }
        }
      }
      // Reached only after a successful check; the host address is derived from the organization's
      // service URL.
      Preferences.setCrmServiceUrl(organizationInfo.getCrmServiceUrl());
      Preferences.setOrganizationName(organizationInfo.getOrganizationName());
      Preferences.setOrganizationFriendlyName(organizationInfo.getOrganizationFriendlyName());
      Preferences.setHostAddress(HostAddressUtils.getHostAddressFromUrl(organizationInfo.getCrmServiceUrl()));
      return true;
    } catch (Exception ex) {
      // Any exception, including one thrown by the operations or the Preferences writes, is logged
      // and reported as failure.
      Logger.logApplicationException(ex, ConnectionThread.class.toString() + ".saveAndCheckOrganizationInfoAndAuthType: catch exception while checking.");
      return false;
    }
  }
}
