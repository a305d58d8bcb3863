package com.lanvora.crm.atracker.connection;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory that accepts every server certificate; used only when the user allowed
 * untrusted servers.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	/**
	 * A field initializer, so getInstance runs before the constructor body, and a
	 * NoSuchAlgorithmException leaves the constructor.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Both check methods return without throwing, so every chain and auth type is accepted;
		// the empty issuer list names no particular CA to the peer.
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};

		// Null key managers mean no client certificate is offered; a null random uses the default
		// source.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Both socket methods go through sslContext, so the truststore given to super does not
		// decide trust for sockets made here.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
