/*
 * Stand-in for the maker's outside security library (sylib security), which no registry serves. Only
 * what this project's callers use. The real one keeps its key in the Android keystore, which is not
 * there under Robolectric; this one keeps a random AES key in the app's private SharedPreferences.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings with AES-256-GCM under one key per app. An encrypted string is
 * Base64(iv(12) || ciphertext+tag), without line breaks.
 */
public final class KsHelper {

    private static final String TAG = "KsHelper";
    private static final String PREFS = "sylib_ks_helper";
    private static final String KEY_SECRET = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static volatile KsHelper instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private KsHelper(SecretKey key) {
        this.key = key;
    }

    /** @return the app's helper, or null if no key can be made or read. */
    @Nullable
    public static KsHelper get(Context context) {
        KsHelper helper = instance;
        if (helper != null) {
            return helper;
        }
        synchronized (KsHelper.class) {
            if (instance == null) {
                try {
                    instance = new KsHelper(loadOrCreateKey(context.getApplicationContext()));
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    Log.e(TAG, "cannot get the key", e);
                    return null;
                }
            }
            return instance;
        }
    }

    private static SecretKey loadOrCreateKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_SECRET, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString(KEY_SECRET, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    /** @return the encrypted, Base64-encoded text, or null if encryption fails. */
    @Nullable
    public String encryptAndEncode(@NonNull String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /**
     * @return the plain text, or null if the text was not made by {@link #encryptAndEncode} with
     * this app's key (e.g. it was stored unencrypted).
     */
    @Nullable
    public String decryptAsString(@NonNull String encoded) {
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
