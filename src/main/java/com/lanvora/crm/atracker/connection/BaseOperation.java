/*
 * Base for one HTTP request to a server, with subclasses supplying the URL, an optional body,
 * headers and response handling. execute checks for a network and then runs executeOperation. That
 * method picks a strict or permissive client from a preference and sends a GET, or a POST when
 * there is a body. It adds NTLM credentials for AD and NTLM auth and records the response body,
 * status code and any error message in fields. execute then hands control to handleError when
 * errorMessage is set, or else to handleServerResponse, whose result it returns. Callers read the
 * recorded fields through the getters afterwards.
 */
package com.lanvora.crm.atracker.connection;

import android.content.Context;
import android.text.TextUtils;

import com.lanvora.crm.atracker.Configuration;
import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.auth.NTLMSchemeFactory;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.miscellaneous.UserIdentity;

import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class BaseOperation implements IOperation {

	/**
	 * Set by execute and used to look up the localized error strings.
	 */
	protected Context context = null;
	/**
	 * Non-null means failure. It is set when no network is available, on HTTP statuses 400–599,
	 * and on any exception during the request.
	 */
	protected String errorMessage = null;
	/**
	 * Body text read from the HTTP response; it is kept for error statuses too.
	 */
	protected String response = null;
	/**
	 * HTTP status of the last response. Unresolved hosts, connect timeouts and failed host
	 * connections also set it to 404 (SC_NOT_FOUND). It stays 0 when no response or status line is
	 * seen.
	 */
	protected int statusCode = 0;
	/**
	 * Set on each execute call, either from Preferences or from the caller, and decides whether
	 * NTLM credentials are attached.
	 */
	protected AuthType authType;
	/**
	 * Set for 5xx statuses, connect timeouts and failed host connections.
	 */
	protected boolean isServerDownIssue;
	/**
	 * Set when the exception is SSLPeerUnverifiedException, CertPathValidatorException or
	 * SSLHandshakeException.
	 */
	protected boolean isUntrustedCertificateIssue = false;

	/**
	 * Returns the URL for this operation
	 */
	protected abstract String getServerUrl();

	/**
	 * Override point for Processing the Message
	 * It will not be called if there were connectivity errors.
	 * @param response The response returned by the server
	 * @return Returns true if there were no operation errors.
	 */
	protected boolean handleServerResponse(String response) {
		// Do nothing by default.
		return false;
	}

	/**
	 * Called from execute only after executeOperation has set errorMessage. The no-network early
	 * return does not call it.
	 */
	protected void handleError() {
		// Do nothing by default.
	}

	/**
	 * The default header set is a single SOAP 1.2 content type. Headers are applied only to POST
	 * requests; GET requests carry none of them.
	 */
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/soap+xml;charset=UTF-8");

		return headers;
	}

	/**
	 * Returns the request body, or null to send a GET request
	 * @return ServerRequest
	 */
	protected abstract String getServerRequest();

	/**
	 * Parses a namespace-aware XML answer, rejecting DTDs as the other parsers here do
	 */
	protected static Document parseXml(String xml) throws Exception {
		// If the parser rejects the DTD feature, the exception is ignored and parsing proceeds
		// without that restriction. The string is encoded to UTF-8 bytes before parsing.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
			// parser does not support the feature
		}
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Returns true if errorMessage != null
	 */
	@Override
	public boolean hasError() {
		return errorMessage != null;
	}

	/**
	 * Returns the type of Authentication utilized by this operation
	 */
	public AuthType getAuthenticationType() {
		return this.authType;
	}


	public String getResponse() {
		return response;
	}


	public String getErrorMessage() {
		return errorMessage;
	}


	public int getStatusCode() {
		return statusCode;
	}

	public boolean isUntrusedCertificatteIssue() {
		return isUntrustedCertificateIssue;
	}

	/**
	 * Executes the operation.
	 * @param context The current context.
	 * @return Returns true if operation succeeded.
	 */
	@Override
	public boolean execute(Context context) {
		// Uses the auth type stored in Preferences.
		return execute(context, Preferences.getAuthType());
	}

	/**
	 * Returns false with only errorMessage set when there is no network. Otherwise its result is
	 * handleServerResponse's, and since the base version returns false, subclasses must override
	 * it for execute to ever return true.
	 */
	public boolean execute(Context context, AuthType authType) {

		this.context = context;
		this.authType = authType;

		if (!InternetUtils.hasAvailableNetwork(context)) {
			errorMessage = context.getString(R.string.connection_please_check_internet);
			return false;
		}

		// If there was an error, the caller can call hasError to check for problems.
		executeOperation();

		if (hasError()) {
			handleError();
			return false;
		}

		return handleServerResponse(response);
	}

	/**
	 * Uses the default SSLSocketFactory on port 443 and a single-connection manager. Redirects are
	 * off and both timeouts are Configuration.CONNECTION_TIMEOUT. If setup throws, it falls back
	 * to a plain DefaultHttpClient without these parameters.
	 */
	private HttpClient getSecureHttpClient() {
		Logger.logMessage(".getSecureHttpClient()");

		try {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			HttpParams httpParams = new BasicHttpParams();
			HttpClientParams.setRedirecting(httpParams, false);
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Configuration.CONNECTION_TIMEOUT);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, Configuration.CONNECTION_TIMEOUT);

			SingleClientConnManager mgr = new SingleClientConnManager(httpParams, registry);
			return new DefaultHttpClient(mgr, httpParams);
		} catch (Exception ex) {
			Logger.logApplicationException(ex, "BaseOperation" +
					": Unable to create SecureHttpClient: " + ex.getMessage());
			return new DefaultHttpClient();
		}
	}

	/**
	 * The key store is loaded empty through load(null, null) and handed to CustomSSLSocketFactory.
	 * Host names are not checked. Redirects are off, HTTP/1.1 with UTF-8 content is set, the
	 * timeouts match the other client, and the connection manager is thread-safe. If setup throws,
	 * it falls back to a plain DefaultHttpClient.
	 */
	private HttpClient getTrustAllHttpClient() {
		Logger.logMessage(".getTrustAllHttpClient()");

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpClientParams.setRedirecting(params, false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Configuration.CONNECTION_TIMEOUT);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, Configuration.CONNECTION_TIMEOUT);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception ex) {
			Logger.logApplicationException(ex, "BaseOperation.getTrustAllHttpClient: Unable to create DefaultHttpClient: " + ex.getMessage());
			return new DefaultHttpClient();
		}
	}

	private void executeOperation() {
		String serverUrl = getServerUrl();
		try {
			String serverRequest;
			HttpClient httpClient;
			HttpUriRequest httpMethod;

			// Either client is a DefaultHttpClient, which is why the AbstractHttpClient casts
			// below hold.
			if (Preferences.getAllowNotTrustedServerCertificates()){
				httpClient = getTrustAllHttpClient();
			} else {
				httpClient = getSecureHttpClient();
			}

			// A null body selects GET. A non-null body becomes a UTF-8 POST entity with the
			// getHeaders values set on the request.
			if ((serverRequest = getServerRequest()) == null) {
				// A malformed URL makes new URI throw, and the catch below records it as a generic
				// error.
				httpMethod = new HttpGet(new URI(serverUrl));
			} else {
				HttpPost post = new HttpPost(new URI(serverUrl));
				httpMethod = post;

				// Add headers to the method
				Map<String, String> headers = getHeaders();
				for (String h : headers.keySet()) {
					httpMethod.setHeader(h, headers.get(h));
				}

				StringEntity body = new StringEntity(serverRequest, "utf-8");
				post.setEntity(body);
			}

			// Register the NTLM scheme and credentials for AD / NTLM authentication
			if (authType == AuthType.AD ||
				authType == AuthType.NTLM) {

				// The user name and the domain are both parsed from the stored user name. With no
				// domain, "localhost" is used as the NTLM domain.
				String ntlmUserName = UserIdentity.parseUserName(Preferences.getCryptedUserName());
				String ntlmPassword = Preferences.getCryptedPassword();

				String ntlmHost = UserIdentity.parseDomainName(Preferences.getCryptedUserName());

				// Fall back to a fixed host name when the user identity has no domain
				if (TextUtils.isEmpty(ntlmHost)) {
					ntlmHost = "localhost";
				}

				((AbstractHttpClient)httpClient)
						.getAuthSchemes().register("ntlm",
								new NTLMSchemeFactory());

				// Credentials carry an empty workstation name and are set for AuthScope.ANY, so
				// they are offered to any host and realm that challenges.
				NTCredentials credentials = new NTCredentials(
						ntlmUserName,
						ntlmPassword, "" /* no work-stations */,
						ntlmHost);

				((AbstractHttpClient)httpClient)
						.getCredentialsProvider()
						.setCredentials(AuthScope.ANY, credentials);

				// Disable '100-continue'
				httpMethod.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			}

			// Only when tracing is on: logs a stack trace with the URL, the user name with the
			// password masked, every request header and the body.
			if (Logger.TRACE_ENABLED) {
				Logger.logTraceMessage(new Throwable("[to get stacktrace]"),
						"authType=" + authType + ", serverUrl=" + serverUrl);
				Logger.logTraceMessage("name=" + Preferences.getCryptedUserName()
						+ ", password=***");

				Logger.logTraceMessage("headers:");
				for (Header h : httpMethod.getAllHeaders()) {
					Logger.logTraceMessage("  " + h.getName() + ": " +
							h.getValue());
				}

				Logger.logTraceMessage("request: " + serverRequest);
			}

			// call exe
			HttpResponse response = httpClient.execute(httpMethod);

			// The body must be read before shutdown, because shutdown closes the client's
			// connections.
			this.response = InternetUtils.getResponseString(response);
			// The client serves this one request only, so its connections are closed once it is read
			httpClient.getConnectionManager().shutdown();

			// Statuses 400–599 become errors and 500 and above also mark a server-down issue. For
			// example, 503 formats the message with 503 and its reason phrase and sets
			// isServerDownIssue, while 404 is an error without that flag. Since redirects are off,
			// a 3xx reply lands in the success branch and clears errorMessage.
			if (response != null && response.getStatusLine() != null) {// and status line?
				this.statusCode = response.getStatusLine().getStatusCode();

				if (this.statusCode >= 400 && this.statusCode <= 599) {
					// Set the error
					if (statusCode >= 500) {
						isServerDownIssue = true;
					}

					this.errorMessage = context.getString(R.string.connection_operation_failed,
							statusCode, response.getStatusLine().getReasonPhrase());

					Logger.logMessage("HTTP response: serverUrl=" + serverUrl +
							", authType=" + authType + ", statusCode=" + this.statusCode +
							", errorMessage=" + this.errorMessage + ", response=" + this.response);
				}
				else {
					this.errorMessage = null;
					Logger.logTraceMessage("HTTP response: serverUrl="
							+ serverUrl + ", authType=" + authType + ", statusCode="
							+ this.statusCode + ", response=" + this.response);
				}
			}
			// else abandon on error
		}

		catch (Exception ee) {
			// UnknownHostException is raised if cannot resolve hostname
			if (ee instanceof UnknownHostException) {
				// Unresolved host: a localized message naming the URL, with statusCode forced to
				// 404.
				this.errorMessage = context.getString(R.string.connection_cannot_resolve_hostname, serverUrl);
				this.statusCode = HttpStatus.SC_NOT_FOUND;
			} else if (ee instanceof SSLPeerUnverifiedException
							|| ee instanceof CertPathValidatorException
							|| ee instanceof SSLHandshakeException) {
					// Certificate and handshake failures keep the raw exception message and set
					// isUntrustedCertificateIssue for callers to check.
					this.errorMessage = ee.getMessage();
					isUntrustedCertificateIssue = true;
			} else if (ee instanceof SSLProtocolException) {
				// SSLProtocolException is reported as HTTPS not being supported and sets no flag.
				this.errorMessage = context.getString(R.string.connection_https_is_not_supported);
			} else if (ee instanceof ConnectTimeoutException) {
				// Connect timeout: marked as 404 and server-down, keeping the exception's own
				// message.
				this.errorMessage = ee.getMessage();
				this.statusCode = HttpStatus.SC_NOT_FOUND;
				this.isServerDownIssue = true;
			} else if (ee instanceof HttpHostConnectException) {
				this.errorMessage = ee.getMessage();
				this.statusCode = HttpStatus.SC_NOT_FOUND;
				this.isServerDownIssue = true;
			} else if (ee.getMessage() == null) { // can get at other exception messages?
				// Keeps errorMessage non-null even when the exception has no message, so hasError
				// still reports the failure.
				this.errorMessage = ee.getClass().getSimpleName() + " [message is null]";
			} else {
				this.errorMessage = ee.getMessage();
			}

			// Log-log the exception
			Logger.logApplicationException(ee, "HTTP response exception: serverUrl="
					+ serverUrl + ", authType="
					+ authType + ", isUntrustedCertificateIssue=" + isUntrustedCertificateIssue +
					", errorMessage: " + errorMessage);
		}
	}
}
