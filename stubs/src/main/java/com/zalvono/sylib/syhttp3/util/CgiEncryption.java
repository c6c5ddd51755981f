/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use. The wire format below is this stand-in's own; the stand-in server
 * decrypts the same format.
 */
package com.zalvono.sylib.syhttp3.util;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts sign-in form parameters with the server's login encryption key (as its
 * encryption-info answer gives it: RSA modulus in hex, exponent 65537, the name of the field that
 * carries the cipher text, the name of the time field and the server time).
 * <p>
 * The parameters, plus {@code <cipherToken>=<serverTime>}, are form-encoded
 * ({@code account=..&passwd=..&__token=1700000000}); that text is sealed with a fresh AES-256-GCM
 * key, and the AES key with RSA/ECB/PKCS1Padding. The one resulting parameter is named
 * {@link #getCipherText()} and its value is the JSON {@code {"rsa":"<Base64 RSA(aes key)>",
 * "aes":"<Base64 iv(12) || AES-GCM(form text)>"}}.
 */
public class CgiEncryption {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final BigInteger EXPONENT = BigInteger.valueOf(65537);

    private final String publicKey;
    private final String cipherText;
    private final String cipherToken;
    private final long serverTime;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param publicKey   the server's RSA modulus, hexadecimal
     * @param cipherText  the name of the form field that carries the encrypted parameters
     * @param cipherToken the name of the parameter that carries the server time
     * @param serverTime  the server time (seconds) from the encryption-info answer
     */
    public CgiEncryption(String publicKey, String cipherText, String cipherToken, long serverTime) {
        this.publicKey = publicKey;
        this.cipherText = cipherText;
        this.cipherToken = cipherToken;
        this.serverTime = serverTime;
    }

    /** @return the name of the form field that carries the encrypted parameters. */
    public String getCipherText() {
        return cipherText;
    }

    /**
     * @return one pair: {@link #getCipherText()} and the encrypted parameters (a String)
     * @throws IllegalStateException if the key is not usable
     */
    @NonNull
    public List<BasicKeyValuePair> encryptFromParamList(@NonNull List<BasicKeyValuePair> params) {
        StringBuilder form = new StringBuilder();
        for (BasicKeyValuePair pair : params) {
            appendParam(form, pair.getFirst(), String.valueOf(pair.getSecond()));
        }
        appendParam(form, cipherToken, String.valueOf(serverTime));
        try {
            PublicKey rsaKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(new BigInteger(publicKey, 16), EXPONENT));

            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aesKey = generator.generateKey();
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = aes.doFinal(form.toString().getBytes(StandardCharsets.UTF_8));
            byte[] aesPart = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, aesPart, 0, iv.length);
            System.arraycopy(sealed, 0, aesPart, iv.length, sealed.length);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
            byte[] rsaPart = rsa.doFinal(aesKey.getEncoded());

            JsonObject json = new JsonObject();
            json.addProperty("rsa", Base64.encodeToString(rsaPart, Base64.NO_WRAP));
            json.addProperty("aes", Base64.encodeToString(aesPart, Base64.NO_WRAP));
            return Collections.singletonList(new BasicKeyValuePair(cipherText, json.toString()));
        } catch (GeneralSecurityException | NumberFormatException e) {
            throw new IllegalStateException("cannot encrypt the parameters", e);
        }
    }

    private static void appendParam(StringBuilder form, String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
