/*
 * Persists a user as a Java-serialized, Base64-encoded string in SecurePreferences, one entry per
 * user name, and guards its session token with AES-GCM under a key hashed from a password. Because
 * the token field is transient, a user reloaded with load has it null until decryptAsync succeeds
 * with the password that encryptAsync used. Both crypto methods run on the calling thread and call
 * the callback once before returning. They change only the object in memory; save must be called
 * to keep the result.
 */
package com.fendevo.android.core.auth;

import android.content.SharedPreferences;
import android.util.Base64;

import com.codingdutchmen.android.cdac.secure.SecurePreferences;
import com.codingdutchmen.incrowd.android.framework.app.LibraryApp;
import com.fendevo.android.core.app.IncrowdException;
import com.fendevo.android.core.dataproviders.Callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user of the app. Its secret, the session token, is kept in memory only; an auth module stores it
 * encrypted with a password, and save() keeps the user without its plain secret.
 */
public class User implements Serializable {
    /**
     * Prefix of the preference key; each user name gets its own entry.
     */
    private static final String KEY_USER = "user-";
    /**
     * 12 bytes, the 96-bit IV size usually used with GCM.
     */
    private static final int IV_LENGTH = 12;

    private final String userName;
    /**
     * Transient, so save writes the user without it and load returns it null; only the constructor
     * and decryptAsync set it.
     */
    private transient String sessionToken;
    /**
     * secretIv and encryptedSecret are written together by encryptAsync; for a user that never
     * went through it both are null, and decryptAsync then fails with code 26.
     */
    private byte[] secretIv;
    private byte[] encryptedSecret;
    private String authModule;
    private boolean offerAuthModules;

    public User(String userName, String sessionToken) {
        this.userName = userName;
        this.sessionToken = sessionToken;
    }

    /** The saved user of that name, without its plain secret, or null. */
    public static User load(String userName) {
        // Null when no user of that name was ever saved.
        String saved = preferences().getString(KEY_USER + userName, null);
        if (saved == null) {
            return null;
        }
        // Base64 text back to bytes, then Java deserialization; a stream that cannot be read or
        // names an unknown class gives null, the same as a missing user.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT)))) {
            return (User) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getAuthModule() {
        return authModule;
    }

    public void setOfferAuthModules(boolean offerAuthModules) {
        this.offerAuthModules = offerAuthModules;
    }

    /**
     * Clears only the module key; the IV and ciphertext stay, and nothing is stored until save.
     */
    public void resetAuthModule() {
        authModule = null;
    }

    /** Encrypts the secret with a key made from the password; the module becomes the user's auth module. */
    public void encryptAsync(AuthModule module, String password, Callback<Void> callback) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each encryption, so repeated set-ups with one password do not
            // reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            // A null token throws a NullPointerException here, which the catch reports as code 22,
            // as for a loaded user that was never decrypted.
            encryptedSecret = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(sessionToken.getBytes(StandardCharsets.UTF_8));
            // The fields change only once doFinal has succeeded, so a failed encryption leaves the
            // earlier IV, ciphertext and module in place.
            secretIv = iv;
            authModule = module.getKey();
        } catch (Exception e) {
            callback.onError(new IncrowdException(22, "Failed to encrypt the user", e));
            return;
        }
        callback.onSuccess(null);
    }

    /** Opens the secret that encryptAsync stored; a wrong password fails with code 26. */
    public void decryptAsync(AuthModule module, String password, Callback<Void> callback) {
        try {
            // GCM checks its tag in doFinal, so a different password, and so a different key,
            // throws instead of giving garbage; the token is assigned only when decryption
            // succeeds.
            sessionToken = new String(cipher(Cipher.DECRYPT_MODE, password, secretIv).doFinal(encryptedSecret), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure here, a missing IV or ciphertext included, gets code 26; the module is
            // used only for the message.
            callback.onError(new IncrowdException(26, "Wrong password for " + module.getKey(), e));
            return;
        }
        callback.onSuccess(null);
    }

    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writes the whole object except the transient token: name, IV, ciphertext, module key
            // and offer flag.
            out.writeObject(this);
        } catch (IOException e) {
            // The byte stream itself does no real I/O, so an IOException here comes from
            // serializing the object.
            throw new IllegalStateException(e);
        }
        // Replaces any earlier save under the same user name.
        preferences().edit().putString(KEY_USER + userName, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        // SHA-256 of the UTF-8 password gives 32 bytes, an AES-256 key; the same password gives
        // the same key every time.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag; decryption needs the IV that encryption used, which is why secretIv is kept
        // with the user.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static SharedPreferences preferences() {
        // A new SecurePreferences wrapper on each call, built on the app from LibraryApp, so load
        // and save need onCreate to have run.
        return new SecurePreferences(LibraryApp.getCurrent());
    }
}
