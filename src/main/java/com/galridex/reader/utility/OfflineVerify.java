/*
 * Verifies a compact JWS attestation on the device and turns it into an AttestationStatement.
 * parseAndVerify decodes the header, rebuilds the certificate chain from x5c and hands it to the
 * platform's default X509TrustManager. It then checks the leaf's DNS names against the attestation
 * host, and only after that verifies the RS256 signature over header and payload with the leaf
 * key. Every failure is thrown and caught in one place, so the caller gets a statement with
 * integrity false and no package name.
 */
package com.galridex.reader.utility;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a SafetyNet attestation (a JWS) on the device: the certificate chain in its header must
 * lead to a root the system trusts, the leaf must be issued to attest.android.com and must have
 * signed header and payload (RS256). Only then are the payload's claims taken.
 */
public class OfflineVerify {

    private static final String ATTEST_HOST = "attest.android.com";

    /**
     * Never null: a statement that cannot be parsed or verified comes back without integrity and
     * without a package name, so the caller's check fails.
     */
    public static AttestationStatement parseAndVerify(String jwsResult) {
        try {
            // split takes a regex, so the dot is escaped. "h.p.s" gives three parts. "h.p" and
            // "h.p.s.x" are rejected, and so is "h.p." because split drops trailing empty strings.
            String[] parts = jwsResult.split("\\.");
            if (parts.length != 3) {
                throw new GeneralSecurityException("not a compact JWS");
            }
            // Header and payload segments are base64url, hence URL_SAFE, and their JSON is decoded
            // as UTF-8.
            JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), "UTF-8"));
            if (!"RS256".equals(header.optString("alg"))) {
                throw new GeneralSecurityException("unsupported algorithm " + header.optString("alg"));
            }
            // A missing x5c throws JSONException, which the catch below turns into a failed
            // statement like any other error.
            JSONArray x5c = header.getJSONArray("x5c");
            if (x5c.length() == 0) {
                throw new GeneralSecurityException("no certificates");
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate[] chain = new X509Certificate[x5c.length()];
            for (int i = 0; i < chain.length; i++) {
                // x5c entries use standard base64 (DEFAULT), unlike the URL_SAFE segments. They
                // are kept in header order, so chain[0] is the leaf that the later checks use.
                chain[i] = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
            }
            // Throws a CertificateException when the chain does not lead to a root in the system
            // store. That happens before the leaf's names or key are relied on.
            systemTrustManager().checkServerTrusted(chain, "RSA");
            if (!isIssuedTo(chain[0], ATTEST_HOST)) {
                throw new GeneralSecurityException("leaf certificate is not for " + ATTEST_HOST);
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(chain[0].getPublicKey());
            // The signed input is the two segments exactly as they arrived, joined by a dot.
            // Re-encoding the decoded JSON could change the bytes and fail verification.
            signature.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
            if (!signature.verify(Base64.decode(parts[2], Base64.URL_SAFE))) {
                throw new GeneralSecurityException("bad signature");
            }
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            // Claims are read only after the signature holds. A missing basicIntegrity counts as
            // false, and a missing apkPackageName gives null.
            return new AttestationStatement(payload.optBoolean("basicIntegrity", false),
                    payload.has("apkPackageName") ? payload.getString("apkPackageName") : null);
        } catch (Exception e) {
            GalridexLogger.error("OfflineVerify", "Attestation not verified: " + e);
            return new AttestationStatement(false, null);
        }
    }

    /**
     * Initialising with a null KeyStore loads the system's default CA certificates. The first
     * X509TrustManager the factory offers is used.
     */
    private static X509TrustManager systemTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    private static boolean isIssuedTo(X509Certificate certificate, String host) throws GeneralSecurityException {
        // Returns null when the certificate has no subject-alternative-name extension. Each entry
        // is a two-element list of type and value. Only exact, case-insensitive DNS matches count,
        // so a wildcard entry does not match.
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names != null) {
            for (List<?> name : names) {
                // Type 2 is a DNS name.
                if (Integer.valueOf(2).equals(name.get(0)) && host.equalsIgnoreCase((String) name.get(1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
