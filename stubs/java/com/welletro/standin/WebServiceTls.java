/*
 * Stand-in helper (see WebService): the HTTPS identity of the web-service stand-in. The app reaches
 * its web service over https (accounts/HttpUtil.get casts to HttpsURLConnection), so the stand-in
 * gets a fresh self-signed certificate for 127.0.0.1 (made by the JDK's keytool), and this
 * machine's HTTPS connections are told to trust that one certificate besides the usual ones.
 */
package com.welletro.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class WebServiceTls {

	private static final String ALIAS = "webservice";

	private WebServiceTls() {
	}

	/**
	 * A new key pair and certificate for 127.0.0.1, valid ten years.
	 */
	static KeyStore createIdentity(char[] password) throws IOException, GeneralSecurityException {
		File store = File.createTempFile("webservice", ".p12");
		store.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		String pass = new String(password);
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
		String output = read(p.getInputStream());
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(store);
			try {
				ks.load(in, password);
			} finally {
				in.close();
			}
			return ks;
		} catch (InterruptedException e) {
			throw new IOException("keytool interrupted");
		} finally {
			store.delete();
		}
	}

	static SSLContext serverContext(KeyStore identity, char[] password) throws GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(identity, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * HTTPS connections opened from now on accept the stand-in's certificate as well as every
	 * certificate the JDK trusts.
	 */
	static void trustForClients(KeyStore identity) throws GeneralSecurityException, IOException {
		KeyStore own = KeyStore.getInstance("PKCS12");
		own.load(null, null);
		own.setCertificateEntry(ALIAS, identity.getCertificate(ALIAS));
		final X509TrustManager ownTrust = trustManager(own);
		final X509TrustManager systemTrust = trustManager(null);
		X509TrustManager both = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				systemTrust.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					ownTrust.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					systemTrust.checkServerTrusted(chain, authType);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				List<X509Certificate> issuers = new ArrayList<X509Certificate>(Arrays.asList(systemTrust.getAcceptedIssuers()));
				issuers.addAll(Arrays.asList(ownTrust.getAcceptedIssuers()));
				return issuers.toArray(new X509Certificate[issuers.size()]);
			}
		};
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(null, new TrustManager[] { both }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	/** The trust manager of a key store, or of the JDK's own trust store for null. */
	private static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(store);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new GeneralSecurityException("no X509 trust manager");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
