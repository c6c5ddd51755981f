/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use (plus what storing needs).
 */
package com.zalvono.sylibx.sycertificatemanager;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

/** A server certificate as the user trusts it: for one address, identified by its SHA-256 fingerprint. */
public class CertificateItem {

    private final String address;
    private final String fingerprint;
    private final String subject;
    private final String issuer;
    private final Date notBefore;
    private final Date notAfter;

    private CertificateItem(Builder builder) {
        this.address = builder.address;
        this.fingerprint = builder.fingerprint;
        this.subject = builder.subject;
        this.issuer = builder.issuer;
        this.notBefore = builder.notBefore;
        this.notAfter = builder.notAfter;
    }

    /** @return the address the user typed, trimmed and in lower case. */
    public String getAddress() {
        return address;
    }

    /** @return the SHA-256 of the certificate's DER encoding, upper-case hex. */
    public String getFingerprint() {
        return fingerprint;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public static class Builder {
        private String address;
        private String fingerprint;
        private String subject;
        private String issuer;
        private Date notBefore;
        private Date notAfter;

        /**
         * Takes the certificate's identity and the address it was met at.
         *
         * @throws IllegalArgumentException if the certificate cannot be encoded
         */
        @NonNull
        public Builder parse(@NonNull X509Certificate certificate, @NonNull String address) {
            this.address = normalizeAddress(address);
            try {
                this.fingerprint = sha256Hex(certificate.getEncoded());
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException("cannot encode the certificate", e);
            }
            this.subject = certificate.getSubjectX500Principal().getName();
            this.issuer = certificate.getIssuerX500Principal().getName();
            this.notBefore = certificate.getNotBefore();
            this.notAfter = certificate.getNotAfter();
            return this;
        }

        @NonNull
        public CertificateItem build() {
            if (address == null || fingerprint == null) {
                throw new IllegalStateException("parse() was not called");
            }
            return new CertificateItem(this);
        }
    }

    static String normalizeAddress(String address) {
        return address.trim().toLowerCase(Locale.ROOT);
    }

    private static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
