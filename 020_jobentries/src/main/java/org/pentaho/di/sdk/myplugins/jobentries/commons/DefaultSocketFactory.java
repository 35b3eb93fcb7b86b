/*
 * Builds an SSLSocketFactory with hutool's SSLSocketFactoryBuilder whose only trust manager hands
 * every certificate decision to the JVM's default X509 trust manager.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import cn.hutool.http.ssl.SSLSocketFactoryBuilder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.Builder;

public class DefaultSocketFactory {

    // build() declares checked exceptions that the rethrow below passes on; SneakyThrows lets them through.
    @lombok.SneakyThrows
    public static SSLSocketFactory init() {
        // Each call builds a new factory; the catch rethrows the same exception unchanged.
        try {
            return SSLSocketFactoryBuilder.create()
                    .setTrustManagers(new javax.net.ssl.TrustManager[] {TrustManager.builder().build()}).build();
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * 使用平台默认证书校验的信任管理器
     */
    @Builder
    static class TrustManager implements X509TrustManager {

        /**
         * Both checks fetch the platform manager again on each call and pass on its
         * CertificateException when it rejects the chain.
         */
        public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(cert, authType);
        }

        public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(cert, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            try {
                // getAcceptedIssuers cannot throw CertificateException, so a failed lookup yields
                // an empty issuer list.
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store. The
                // first X509TrustManager found is returned; security errors are wrapped, and
                // finding none also throws.
                factory.init((KeyStore) null);
                for (javax.net.ssl.TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }
    }
}
