/*
 * Supplies the TLS settings for the HTTP client: a socket factory backed by the platform's default
 * trust managers, and a hostname verifier that defers to HttpsURLConnection's default one.
 */
package lib.net.retrofit.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtil {
    public static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String s, SSLSession sslSession) {
                // The default verifier is fetched at each check, so a later change to
                // HttpsURLConnection's default takes effect here.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };
    }

    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered; any setup failure is
            // rethrown unchecked, which makes RetrofitFactory construction fail.
            sc.init(null, createTrustManagers(), new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Platform default trust managers, backed by the system certificate store.
    private static TrustManager[] createTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
