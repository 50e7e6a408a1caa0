/*
 * Certificate pinning as a TLS trust manager: a server chain is accepted only if the SHA-1 hash of
 * one of its linked certificates matches a configured fingerprint. checkServerTrusted first finds
 * how far each certificate is signed by the next one, then hashes that prefix. It compares each
 * hex digest with the configured array after both sides are reduced to bare uppercase hex. The
 * result of the last check stays in noFingerprintMatch for callers to read afterwards.
 */
package com.pelnetix.plugin;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;

class FingerprintManager implements X509TrustManager {

    private JSONArray fingerprintsFromConfig;
    /**
     * True after a rejected check and false after an accepted one; false before any check has run.
     */
    private boolean noFingerprintMatch;

    FingerprintManager(JSONArray jsonArray) {
        fingerprintsFromConfig = jsonArray;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            noFingerprintMatch = true;
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // linked ends at the last index of an unbroken issuer chain starting at the leaf. For
            // [leaf, intermediate, unrelated], where only the leaf is signed by the intermediate,
            // linked is 1, so the unrelated certificate is never hashed.
            int linked = 0;
            while (linked + 1 < x509Certificates.length
                    && isIssuedBy(x509Certificates[linked], x509Certificates[linked + 1])) {
                linked++;
            }
            // An empty chain runs no iterations, so noFingerprintMatch stays true and the chain is
            // rejected.
            for (int i = 0; i <= linked && i < x509Certificates.length; i++) {
                X509Certificate certificate = x509Certificates[i];
                byte[] encodedCertificate = certificate.getEncoded();
                md.update(encodedCertificate);
                String hexString = dumpHex(md.digest());
                if (isConfiguredFingerprint(hexString)) {
                    noFingerprintMatch = false;
                }
                md.reset();
            }
            if (noFingerprintMatch) {
                throw new CertificateException("No Fingerprint Match");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Requires both a name match and a valid signature under the issuer's key; any verification
     * failure counts as not issued.
     */
    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private boolean isConfiguredFingerprint(String hexString) {
        String fingerprint = normalizeFingerprint(hexString);
        for (int i = 0; i < fingerprintsFromConfig.length(); i++) {
            if (fingerprint.equals(normalizeFingerprint(fingerprintsFromConfig.optString(i)))) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeFingerprint(String value) {
        // Strips separators and case, so "0a:ff" and the dumpHex output "0A FF " both become
        // "0AFF".
        return value.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
    }

    private static String dumpHex(byte[] data) {
        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }

        return sb.toString();
    }

    boolean isNoFingerprintMatch() {
        return noFingerprintMatch;
    }
}
