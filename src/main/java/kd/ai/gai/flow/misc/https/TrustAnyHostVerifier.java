/*
 * Shared singleton that passes hostname checks to the verifier HttpsURLConnection reported as its
 * default when this class was loaded; later changes to that default are not seen.
 */
package kd.ai.gai.flow.misc.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAnyHostVerifier implements HostnameVerifier {

	public static final TrustAnyHostVerifier INSTANCE = new TrustAnyHostVerifier();

	private final HostnameVerifier defaultHostnameVerifier;

	private TrustAnyHostVerifier() {
		defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	@Override
	public boolean verify(String s, SSLSession sslSession) {
		return defaultHostnameVerifier.verify(s, sslSession);
	}

}
