/*
 * Builds hostname verifiers that reject an empty hostname or any name listed in
 * VERIFY_HOST_NAME_ARRAY, and otherwise defer to a shared BrowserCompatHostnameVerifier. The
 * lambda form serves plain HostnameVerifier users. The X509HostnameVerifier form also forwards the
 * certificate, name-list and socket checks unchanged to the same shared verifier.
 */
package com.cyrero.smartings.util;

import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class HostnameVerifierUtil {

    /**
     * Exclusion list checked by exact string match; with no entries, it excludes no hostname.
     */
    private static final String[] VERIFY_HOST_NAME_ARRAY = new String[]{
    };

    private static final X509HostnameVerifier DEFAULT_VERIFIER = new BrowserCompatHostnameVerifier();

    public static HostnameVerifier createHostnameVerifier() {
        return
                (hostname, session) -> {

                    if (TextUtils.isEmpty(hostname)) {
                        return false;
                    } else {
                        return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                                && DEFAULT_VERIFIER.verify(hostname, session);
                    }
                };
    }


    public static X509HostnameVerifier create509HostnameVerifier() {

        return new X509HostnameVerifier() {
            @Override
            public void verify(String host, X509Certificate cert) throws SSLException {
                // These three overloads signal a mismatch by throwing SSLException or IOException
                // instead of returning false, and they skip the empty-name and exclusion-list
                // checks.
                DEFAULT_VERIFIER.verify(host, cert);
            }

            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                DEFAULT_VERIFIER.verify(host, cns, subjectAlts);
            }

            @Override
            public void verify(String host, SSLSocket ssl) throws IOException {
                DEFAULT_VERIFIER.verify(host, ssl);
            }

            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                } else {
                    return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                            && DEFAULT_VERIFIER.verify(hostname, session);
                }
            }
        };
    }


}
