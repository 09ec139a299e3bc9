package com.mirorio.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the SDK's HTTPS requests trust exactly the given certificates.
 */
public class MeePoTrustManager
{
    /**
     * Read by HttpRequestor for every connection. Null until trustMeePoHosts succeeds, and then
     * the JDK's default trust applies.
     */
    static volatile SSLSocketFactory sslSocketFactory;

    /**
     * Reads one X.509 certificate (PEM or DER) from each stream and closes the streams. From then
     * on the SDK trusts only these certificates. A certificate that cannot be read gives
     * IOException and leaves the previous trust in place.
     */
    public static void trustMeePoHosts(InputStream[] certificates)
            throws IOException
    {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            for (int i = 0; i < certificates.length; i++) {
                Certificate certificate;
                try {
                    certificate = factory.generateCertificate(certificates[i]);
                } finally {
                    certificates[i].close();
                }
                keyStore.setCertificateEntry("cert" + i, certificate);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            sslSocketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException ex) {
            throw new IOException("can't use the certificates: " + ex.getMessage(), ex);
        }
    }
}
