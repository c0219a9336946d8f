package app.security;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.logging.AppLogger;

/**
 * Server chains are checked first against the platform trust store, and only if that rejects them,
 * against a key store holding the bundled certificates. Client checks and accepted issuers use the
 * platform store alone.
 */
public class FallbackTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;
    private final X509TrustManager customTrustManager;

    public FallbackTrustManager(X509TrustManager defaultTrustManager, X509TrustManager customTrustManager) {
        this.defaultTrustManager = defaultTrustManager;
        this.customTrustManager = customTrustManager;
    }

    /**
     * Создаёт TrustManager, которому доверяет собственный набор сертификатов.
     *
     * @param context контекст
     * @return пользовательский TrustManager
     */
    public static X509TrustManager buildCertificateTrustManager(Context context) {
        try {
            // An empty key store of the default type; load(null, null) initialises it so entries
            // can be added.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            // Each certificate gets its own alias; reusing an alias would replace the earlier
            // entry.
            addCertificate(context, keyStore, R.raw.isrgrootx1, "isrgrootx1");

            addCertificate(context, keyStore, R.raw.letsencryptr3, "lets-encrypt-r3");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // The first trust manager the factory returns is used. Any failure while building it,
            // including reading the resources, is rethrown unchecked.
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Создаёт SSLSocketFactory, которому доверяют стандартные сертификаты, включая новые сертификаты Let'sencrypt,
     * а также пользовательские сертификаты.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trust anchors.
            trustManagerFactory.init((KeyStore) null);

            X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            X509TrustManager customTrustManager = buildCertificateTrustManager(context);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those to the provider defaults;
            // only the trust manager is replaced.
            sslContext.init(
                    null,
                    new TrustManager[]{new FallbackTrustManager(defaultTrustManager, customTrustManager)},
                    null
            );

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void addCertificate(Context context, KeyStore keyStore, int id, String alias) throws IOException, KeyStoreException, CertificateException {
        InputStream is = context.getResources().openRawResource(id);
        X509Certificate x509Certificate = null;
        try {
            // The stream is closed in the finally block even when parsing fails.
            x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        } finally {
            is.close();
        }
        keyStore.setCertificateEntry(alias, x509Certificate);
    }

    /**
     * Если сертификат действителен, этот метод вернётся без ошибки.
     * В противном случае будет выброшено исключение со сведениями о том,
     * почему сертификат не действителен.
     *
     * @param chain    - цепочка сертификатов, которую можно проверить с помощью доверенных якорей.
     * @param authType - тип ключа, используемый для аутентификации клиента.
     * @throws CertificateException - если сертификат недействителен.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Если сертификат действителен, этот метод вернётся без ошибки.
     * Сначала цепочка проверяется стандартным TrustManager, при ошибке — пользовательским.
     * Если обе проверки не прошли, будет выброшено исключение.
     *
     * @param chain    - цепочка сертификатов, которую можно проверить с помощью доверенных якорей.
     * @param authType - тип обмена ключами.
     * @throws CertificateException - если сертификат недействителен.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // The fallback runs only on CertificateException, and the failure is logged first. If
            // the custom check also fails, its exception reaches the caller, not the first one.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            AppLogger.log(new TrustValidationException("Default TrustManager validation failed, trying custom TrustManager", e));
            customTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers come only from the default manager, so the bundled certificates are not
        // advertised here.
        return defaultTrustManager.getAcceptedIssuers();
    }

}
