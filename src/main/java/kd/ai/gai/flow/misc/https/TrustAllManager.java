/*
 * Trust manager that hands every client and server certificate check, and the accepted-issuer
 * list, to the platform's default X509TrustManager. The constructor initialises the default
 * TrustManagerFactory with a null KeyStore, which makes it use the JVM's default trust store, and
 * keeps the first manager it returns. If that manager is missing or is not an X509TrustManager,
 * construction fails with IllegalStateException.
 */
package kd.ai.gai.flow.misc.https;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager;

	public TrustAllManager() throws NoSuchAlgorithmException, KeyStoreException {

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		TrustManager[] tms = tmf.getTrustManagers();

		if (tms == null || tms.length == 0 || !(tms[0] instanceof X509TrustManager)) {
			throw new IllegalStateException("No default X509TrustManager found");
		}

		defaultTrustManager = (X509TrustManager) tms[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
		defaultTrustManager.checkClientTrusted(x509Certificates, s);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
		defaultTrustManager.checkServerTrusted(x509Certificates, s);
	}

	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
