/*
 * Authenticates against a CRM server using values stored in Preferences, then runs phone-call
 * requests: creating a phone call activity, attaching a recorded file as a note, changing activity
 * state and searching entities. Each request chooses an older-style operation that uses crmTicket
 * and organizationName, or a 2013-style one that uses officeCredentials and adfsCredentials, by
 * testing authType.isCrm2013(). CrmCredentials is the shared state. checkCredentialsAndGetUserId
 * fills it and the later calls read it. A failure is written into it through withError and the
 * same object is returned, so callers test isValid() after each step. No method here clears error
 * once it is set.
 */
package com.lanvora.crm.atracker.connection;

import android.content.Context;
import android.text.TextUtils;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AdfsCredentials;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.OfficeCredentials;
import com.lanvora.crm.atracker.connection.crm2013.ChangeStateActivityCrm2013Operation;
import com.lanvora.crm.atracker.connection.crm2013.CreateAnnotationCrm2013Operation;
import com.lanvora.crm.atracker.connection.crm2013.CreatePhoneCallCrm2013Operation;
import com.lanvora.crm.atracker.connection.crm2013.RetrieveMultipleByPhoneOrNameCrm2013Operation;
import com.lanvora.crm.atracker.connection.crm2013.WhoAmICrm2013Operation;
import com.lanvora.crm.atracker.connection.crmOld.ChangeStateActivityOperation;
import com.lanvora.crm.atracker.connection.crmOld.CreateAnnotationOperation;
import com.lanvora.crm.atracker.connection.crmOld.CreatePhoneCallOperation;
import com.lanvora.crm.atracker.connection.crmOld.RetrieveMultipleByPhoneOrNameOperation;
import com.lanvora.crm.atracker.connection.crmOld.WhoAmIOperation;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.CrmEntityInfo;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Base64;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import org.apache.http.HttpStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrmUtils {

	public static interface Credentials {

	}

	/**
	 * Mutable holder passed through every call. The constructor loads the stored connection values
	 * and login fills the remaining auth fields. crmTicket is read only by the older flows, and
	 * officeCredentials and adfsCredentials only by the 2013 flows.
	 */
	public static class CrmCredentials {

		public String crmTicket;

		public String userName;

		public String password;

		/**
		 * Holds the user id after checkCredentialsAndGetUserId, but executePhoneCall overwrites it
		 * with the id of the created phone call.
		 */
		public String id;

		public String organizationName;

		public String serviceUrl;

		/**
		 * A non-null value makes isValid return false; in this code it is set only through
		 * withError.
		 */
		public String error = null;

		public OfficeCredentials officeCredentials;

		public AdfsCredentials adfsCredentials;

		public AuthType authType;

		private boolean isUntrustedIssue;

		public CrmCredentials() {
			super();
			serviceUrl = Preferences.getCrmServiceUrl();
			authType = Preferences.getAuthType();
			userName = Preferences.getCryptedUserName();
			password = Preferences.getCryptedPassword();
			organizationName = Preferences.getOrganizationName();
		}

		/**
		 * Validity here depends only on the stored auth type being OAUTH2 with both tokens
		 * present, so isValid ignores error. The other fields still hold whatever the constructor
		 * loaded.
		 */
		public static CrmCredentials oauth2Credentials() {
			return new CrmCredentials() {
				@Override
				public boolean isValid() {
					return AuthType.OAUTH2.equals(Preferences.getAuthType()) && Preferences.hasAccessToken() &&
							Preferences.hasRefreshToken();
				}
			};
		}

		public boolean isValid() {
			return error == null;
		}

		public boolean isUntrustedIssue() {
			return isUntrustedIssue;
		}

		/**
		 * Records the failure on this object and returns it, so a failing step can end in a single
		 * return statement.
		 */
		public CrmCredentials withError(boolean isUntrustedIssue, String error) {
			this.error = error;
			this.isUntrustedIssue = isUntrustedIssue;
			return this;
		}
	}

	/**
	 * Used with matches(), so the pattern must cover the whole response. The leading and trailing
	 * wildcards plus DOTALL let the text around the phrase span lines. Group 2 is the entity type
	 * and group 3 the GUID.
	 */
	public final static Pattern PHONECALL_CAUSE_PATTERN = Pattern.compile(
			"(.){0,}(Account|Lead|SystemUser|Contact) With Id = (([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}" +
					"-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}) Does Not Exist(.|\\s){0,}", Pattern.DOTALL);

	/**
	 * Error text returned when any required preference value is empty.
	 */
	public static final String ERROR_NOT_HAVE_DATA_FOR_AUTHORIZE = "Some value(s) from preferences is empty.";

	// ////////////////////////////////////////////////////////////////////////////////// PUBLIC METHODS
	public static CrmCredentials checkCredentialsAndGetUserId(Context context) {
		// Resolves the host, checks the required preferences, logs in unless the type is NTLM,
		// then asks the server for the user id. The first step that fails returns the credentials
		// carrying that step's error.
		Logger.logMessage("CrmUtils.checkCredentialsAndGetUserId()");

		CrmCredentials credentials = new CrmCredentials();
		String host = Preferences.getUrl();
		if (TextUtils.isEmpty(host) || host.equalsIgnoreCase("http://")) {
			host = Preferences.getHostAddress();
		}

		// OAUTH2 returns before the host and field checks and before any network call.
		if (credentials.authType == AuthType.OAUTH2) {
			return CrmCredentials.oauth2Credentials();
		}

		// An unset type defaults to AD and is saved, so later runs start from AD.
		if (credentials.authType == AuthType.UNDEFINED) {
			credentials.authType = AuthType.AD;
			Preferences.setAuthType(credentials.authType);
		}
		boolean isCrmOnline = Preferences.getUseCrmOnline();
		// Host, user name, password, organization name and service URL must all be non-empty; if
		// any is empty the call fails without contacting the server.
		if (TextUtils.isEmpty(host) || credentials.authType == AuthType.UNDEFINED ||
				TextUtils.isEmpty(credentials.userName) || TextUtils.isEmpty(credentials.password) ||
				TextUtils.isEmpty(credentials.organizationName) || TextUtils.isEmpty(credentials.serviceUrl)) {

			return credentials.withError(false, ERROR_NOT_HAVE_DATA_FOR_AUTHORIZE);
		}

		// NTLM skips this login, so on that path crmTicket, officeCredentials and adfsCredentials
		// stay null.
		if (credentials.authType != AuthType.NTLM) {
			Logger.logMessage("checkCredentialsAndGetUserId(): NTLM, LoginOperation");
			LoginOperation loginOperation = new LoginOperation(host, credentials.authType, credentials.userName,
					credentials.password, isCrmOnline, true, null);
			if (!loginOperation.execute(context)) {
				Logger.logMessage("checkCredentialsAndGetUserId(): LoginOperation did not execute.");

				return credentials.withError(loginOperation.isUntrusedCertificatteIssue(),
						loginOperation.getErrorMessage());
			}

			credentials.crmTicket = loginOperation.getCrmTicket();
			credentials.officeCredentials = loginOperation.getOfficeCredentials();
			credentials.adfsCredentials = loginOperation.getAdfsCredentials();
			// The type is read back from Preferences after login, so whatever type is stored at
			// that point decides the older or 2013 branch below.
			credentials.authType = Preferences.getAuthType();
		}

		if (!credentials.authType.isCrm2013()) {
			Logger.logMessage("checkCredentialsAndGetUserId(): !Crm2013, WhoAmIOperation");
			WhoAmIOperation whoAmIOperation = new WhoAmIOperation(credentials.serviceUrl, credentials.crmTicket,
					credentials.organizationName);
			if (!whoAmIOperation.execute(context)) {
				Logger.logMessage("checkCredentialsAndGetUserId(): whoAmIOperation did not execute.");

				return credentials.withError(whoAmIOperation.isUntrusedCertificatteIssue(),
						whoAmIOperation.getErrorMessage());
			}
			credentials.id = whoAmIOperation.getUserId();
		} else {
			Logger.logMessage("checkCredentialsAndGetUserId(): Crm2013, WhoAmI2013Operation");
			WhoAmICrm2013Operation whoAmI2013Operation = new WhoAmICrm2013Operation(credentials.serviceUrl,
					credentials.authType, credentials.officeCredentials, credentials.adfsCredentials);
			if (!whoAmI2013Operation.execute(context)) {
				Logger.logMessage("checkCredentialsAndGetUserId(): whoAmI2013Operation did not execute.");

				return credentials.withError(whoAmI2013Operation.isUntrusedCertificatteIssue(),
						whoAmI2013Operation.getErrorMessage());
			}
			credentials.id = whoAmI2013Operation.getUserId();
		}

		return credentials;
	}

	/**
	 * Creates a phone call activity, and on success the new activity id replaces credentials.id.
	 * On failure it tries three errors in order: a missing-entity message built from the response,
	 * then the missing-privilege message, then the operation's own error message.
	 */
	public static CrmCredentials executePhoneCall(Context context, CrmCredentials credentials, String subject,
			ActivityPhoneCallInfo phoneCallInfo, CrmEntityInfo fromAccount) {

		BaseOperation phoneCallOperation;
		if (!credentials.authType.isCrm2013()) {
			phoneCallOperation = new CreatePhoneCallOperation(credentials.serviceUrl, credentials.crmTicket,
					credentials.organizationName, subject, phoneCallInfo);
		} else {
			phoneCallOperation = new CreatePhoneCallCrm2013Operation(credentials.serviceUrl, credentials.authType,
					credentials.officeCredentials, credentials.adfsCredentials, subject, phoneCallInfo);
		}
		if (!phoneCallOperation.execute(context)) {

			String errorResponse = phoneCallOperation.getResponse();
			if (errorResponse != null) {
				try {
					// Example: a response containing "Contact With Id =
					// 12345678-90ab-cdef-1234-567890abcdef Does Not Exist", with fromAccount named
					// Sales Office, gives "Entity Sales Office is not found in CRM". A null
					// fromAccount leaves two spaces between "Entity" and "is".
					String formatedError = handlePhoneCallErrorResponse(errorResponse, fromAccount);
					if (formatedError != null) {
						return credentials.withError(phoneCallOperation.isUntrusedCertificatteIssue(), formatedError);
					}
				} catch (Exception ex) {
					Logger.logApplicationException(ex, CrmUtils.class.getSimpleName() +
							".executePhoneCall: Couldn't handle response.");
				}

				// Reached only when the response did not match the missing-entity pattern. This
				// error is reported with the certificate flag false.
				if (isPrivilegesIssue(phoneCallOperation)) {
					String createActivityMissingPrivilegesError = context.getString(
							R.string.create_activity_missing_privilegies_error);
					return credentials.withError(false, createActivityMissingPrivilegesError);
				}
			}

			return credentials.withError(phoneCallOperation.isUntrusedCertificatteIssue(),
					phoneCallOperation.getErrorMessage());
		} else {
			// Both concrete operation types must implement IPhoneCallOperation, or this cast
			// throws ClassCastException.
			credentials.id = ((IPhoneCallOperation) phoneCallOperation).getResultId();
		}

		return credentials;
	}

	/**
	 * Sends the recording at path as a note on the phone call with the given id, then deletes the
	 * file. If the file does not exist, the credentials are returned unchanged. An exception is
	 * logged without setting an error.
	 */
	public static CrmCredentials executeCreateAnnotation(Context context, CrmCredentials credentials, String id,
			String path, PhoneActivityInfo phoneActivityInfo) {

		File file = new File(path);
		if (file.exists()) {
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(file));
				// The whole file is held in memory, read in 4096-byte chunks before encoding. read
				// returns -1 at the end of the file, which stops the loop.
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int readBytes;
				while ((readBytes = is.read(buffer)) > 0) {
					bos.write(buffer, 0, readBytes);
				}
				byte[] fileContent = bos.toByteArray();
				bos.close();
				is.close();

				String documentBody = Base64.encodeToString(fileContent);
				// An empty encoded body is reported as an error rather than sent as an empty note.
				if (!TextUtils.isEmpty(documentBody)) {
					String fileName = "Call_";
					String cachedName = phoneActivityInfo.getCachedName();
					// Example: with no cached name and the number 5551234, the name becomes
					// Call_5551234_ followed by the formatted call date and .3gp.
					fileName += (cachedName == null ? phoneActivityInfo.getNumber() : cachedName) + "_";
					fileName += DateTimeUtils.formatDateForFileName(new Date(phoneActivityInfo.getDate()));
					fileName += ".3gp";

					BaseOperation annotationOperation;
					if (!credentials.authType.isCrm2013()) {
						annotationOperation = new CreateAnnotationOperation(credentials.serviceUrl,
								credentials.crmTicket, credentials.organizationName, fileName, documentBody, id,
								"phonecall");
					} else {
						annotationOperation = new CreateAnnotationCrm2013Operation(credentials.serviceUrl,
								credentials.authType, credentials.officeCredentials, credentials.adfsCredentials,
								fileName, documentBody, id, "phonecall");
					}
					if (!annotationOperation.execute(context)) {
						if (isPrivilegesIssue(annotationOperation)) {
							String messagePrivileges = context.getString(R.string
									.create_activity_missing_privilegies_to_add_annotation_error);
							return credentials.withError(false, messagePrivileges);
						}
						return credentials.withError(annotationOperation.isUntrusedCertificatteIssue(),
								annotationOperation.getErrorMessage());
					}
				} else {
					return credentials.withError(false, "Cannot prepare voice note to sending.");
				}
			} catch (Exception ex) {
				Logger.logApplicationException(ex, CrmUtils.class.getSimpleName() +
						".executeCreateAnnotation: Adding voice record failed.");
			} finally {
				// Runs on every path once the file exists, including the error returns above, so
				// the recording is gone after one attempt; a stream left open by an error is closed.
				try {
					if (is != null) is.close();
				} catch (IOException ignored) {
				}
				file.delete();
			}
		}

		return credentials;
	}

	/**
	 * Changes the state of the phone call activity with the given id. The missing-privilege
	 * message takes precedence over the operation's own error.
	 */
	public static CrmCredentials executeChangeState(Context context, CrmCredentials credentials, String id) {

		BaseOperation changeStateActivityOperation;
		if (!credentials.authType.isCrm2013()) {
			changeStateActivityOperation = new ChangeStateActivityOperation(credentials.serviceUrl, credentials.
					crmTicket, credentials.organizationName, id, "phonecall");
		} else {
			changeStateActivityOperation = new ChangeStateActivityCrm2013Operation(credentials.serviceUrl, credentials.
					authType, credentials.officeCredentials, credentials.adfsCredentials, id, "phonecall");
		}
		if (!changeStateActivityOperation.execute(context)) {
			if (isPrivilegesIssue(changeStateActivityOperation)) {
				String messagePrivileges = context.getString(
						R.string.create_activity_missing_privilegies_to_change_activity_state_error);
				return credentials.withError(false, messagePrivileges);
			}
			return credentials.withError(changeStateActivityOperation.isUntrusedCertificatteIssue(),
					changeStateActivityOperation.getErrorMessage());
		}

		return credentials;
	}

	/**
	 * Runs the search and returns a list of maps of string values, or null when the request fails.
	 * A failure is only logged and leaves the credentials unchanged.
	 */
	public static List<Map<String, String>> executeRetrieveMultipleByPhoneOrName(Context context,
			final CrmCredentials credentials, final CrmSearchData searchData) {

		BaseOperation retrieveMultipleOperation;
		if (!credentials.authType.isCrm2013()) {
			retrieveMultipleOperation = new RetrieveMultipleByPhoneOrNameOperation(credentials.serviceUrl,
					credentials.organizationName, credentials.crmTicket, searchData);
		} else {
			retrieveMultipleOperation = new RetrieveMultipleByPhoneOrNameCrm2013Operation(credentials.serviceUrl,
					credentials.authType, credentials.officeCredentials, credentials.adfsCredentials, searchData);
		}

		if (retrieveMultipleOperation.execute(context)) {
			List<Map<String, String>> list;

			// The cast must match the type built above, which is why the same isCrm2013() test is
			// repeated here.
			if (!credentials.authType.isCrm2013()) {
				list = ((RetrieveMultipleByPhoneOrNameOperation) retrieveMultipleOperation).getEntities();
			} else {
				list = ((RetrieveMultipleByPhoneOrNameCrm2013Operation) retrieveMultipleOperation).getEntities();
			}

			return list;
		} else {
			Logger.logMessage("CrmUtils.executeRetrieveMultiple:" + retrieveMultipleOperation.getErrorMessage());
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////// PRIVATE METHODS
	private static String handlePhoneCallErrorResponse(String errorResponse, CrmEntityInfo fromAccount)
			throws Exception {
		// Returns the not-found text when the whole response matches the pattern. Otherwise it
		// returns null, so the caller falls through to its other checks.
		Matcher matcher = PHONECALL_CAUSE_PATTERN.matcher(errorResponse);

		if (matcher.matches()) {
			String append = (fromAccount != null ? fromAccount.getName() : "");
			return "Entity " + append + " is not found in CRM";
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////// HELPER METHODS
	private static boolean isPrivilegesIssue(BaseOperation operation) {
		// A privileges issue needs HTTP 500 and the exact prvCreateActivity phrase in the
		// response. Because of the short-circuit, the response is read only when the status is
		// 500.
		return (operation.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR &&
				operation.getResponse().contains("is missing prvCreateActivity privilege"));
	}
}
