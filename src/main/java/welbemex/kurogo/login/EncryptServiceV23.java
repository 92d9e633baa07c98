package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.core.AppPrefs;
import app.login.ui.FingerprintOptInDialog;

/**
 * Stores the login token of a site for the fingerprint / device-lock sign-in (API 23 and up).
 * Like EncryptService it fetches the token from the login token API, but encrypts it with an AES
 * key that never leaves the AndroidKeyStore (GCM): the cipher text goes under KEY_PREFIX plus the
 * host-qualified authority, the IV under the authority key itself, whose presence marks the
 * opt-in. {@link #decryptToken(String)} gives the token back.
 */
@TargetApi(Build.VERSION_CODES.M)
public class EncryptServiceV23 extends EncryptService {
    public static final String TAG = EncryptServiceV23.class.getSimpleName();
    /** Prefix of the encrypted token's preference key; equal to TAG, which LoginUtils.clearLoginKey removes. */
    public static final String KEY_PREFIX = TAG;

    public EncryptServiceV23() {
        super(TAG);
    }

    public static Intent createStartIntent(Context context, String authority, String tokenApi) {
        return createIntent(context, EncryptServiceV23.class, authority, tokenApi);
    }

    @Override
    public void storeToken(SharedPreferences.Editor editor, String namespace, String token) throws Exception {
        // The transformation must match the key made in getSecretKey, which allows only GCM with
        // no padding; a cipher of another mode or padding would be refused at init.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the AndroidKeyStore picks a fresh random one on each init, so it is
        // read back from the cipher below rather than chosen here.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(true));
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // The IV goes under the bare namespace and the cipher text under the prefixed one;
        // decryptToken needs both. Writing them through one editor lets one apply or commit store
        // the pair.
        editor.putString(namespace, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        editor.putString(KEY_PREFIX + namespace, Base64.encodeToString(encrypted, Base64.NO_WRAP));
    }

    /** The AES key under the alias TAG in the AndroidKeyStore; made first when asked to. */
    public static SecretKey getSecretKey(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // An AndroidKeyStore must be loaded before use; it takes no stream or password, hence
        // null.
        keyStore.load(null);
        if (keyStore.containsAlias(TAG)) {
            // Keys in the AndroidKeyStore have no password.
            return (SecretKey) keyStore.getKey(TAG, null);
        }
        // decryptToken asks with false: a newly made key could not open cipher text made with a
        // lost one, so it gets null instead.
        if (!create) {
            return null;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(TAG,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * The stored token of the authority on the current site, or null when there is none or it
     * cannot be decrypted.
     */
    public static String decryptToken(String authority) {
        String namespace = FingerprintOptInDialog.appendHost(authority);
        SharedPreferences prefs = AppPrefs.getGlobalPrefs();
        String iv = prefs.getString(namespace, null);
        String stored = prefs.getString(KEY_PREFIX + namespace, null);
        if (iv == null || stored == null) {
            Log.e(TAG, "no stored login token");
            return null;
        }
        try {
            SecretKey secretKey = getSecretKey(false);
            if (secretKey == null) {
                Log.e(TAG, "no key for the stored login token");
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is the GCM default the encrypting cipher used. If the key or the
            // stored values no longer match, doFinal throws, and the catch below turns that into
            // null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "could not decrypt the login token", e);
            return null;
        }
    }
}
