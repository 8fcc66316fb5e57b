/*
 * Offers helpers that replace the process-wide HttpsURLConnection defaults, and a way to read a
 * server certificate's fingerprint. getServerThumbprint connects using whatever defaults are
 * installed at the time.
 */
package com.zalsara.hi.utils;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslUtil {
	private static final String SSL = "TLSv1.2";
	private static final String SHA1 = "SHA1";

	private SslUtil() {
	}

	public static void ignoreSSL() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance(SSL);
		TrustManager[] trustManager = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] c, String t) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] c, String t) {
			}
		} };
		sslContext.init(null, trustManager, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		disableHostnameVerifier();
	}

	public static void disableHostnameVerifier() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String name, SSLSession session) {
				return true;
			}
		});
	}

	/**
	 * Hashes the first certificate the server presents, its own certificate, with SHA-1 and
	 * formats the 20 digest bytes as uppercase hex pairs joined by colons, 59 characters in all.
	 */
	public static String getServerThumbprint(String url)
			throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
		HttpsURLConnection conn = null;
		try {
			URL destinationURL = new URL(url);
			conn = (HttpsURLConnection) destinationURL.openConnection();
			// connect performs the TLS handshake, which getServerCertificates needs before it can
			// answer.
			conn.connect();
			Certificate[] certs = conn.getServerCertificates();
			MessageDigest md = MessageDigest.getInstance(SHA1);
			md.update(certs[0].getEncoded());
			byte[] shaBytes = md.digest();
			StringBuilder sha1 = new StringBuilder();
			for (byte b : shaBytes) {
				if (sha1.length() > 0) {
					sha1.append(":");
				}
				// Masking with 0xFF maps a negative byte into 0 to 255, and single digits get a
				// leading zero, so 0x0A prints as "0A" and -1 as "FF".
				String value = Integer.toHexString(0xFF & b);
				if (value.length() == 1) {
					sha1.append("0");
				}
				sha1.append(value);
			}
			return sha1.toString().toUpperCase();
		} finally {
			// Disconnects even when the handshake or the digest fails.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
