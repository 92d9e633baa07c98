package welbemex.kurogo.login;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

import app.core.AppPrefs;
import app.login.ui.FingerprintOptInDialog;
import app.net.NetworkClient;
import okhttp3.Response;

/**
 * Stores the login token of a site for the fingerprint / device-lock sign-in (API 21 and 22).
 * Started when the user opts in after a login: it fetches the token from the login token API and
 * keeps it encrypted in the global preferences, under KEY_PREFIX plus the host-qualified
 * authority (FingerprintOptInDialog.appendHost). The authority key itself holds the AES key,
 * wrapped by an RSA key pair kept in the AndroidKeyStore; its presence marks the opt-in.
 * {@link #decryptToken(Context, String)} gives the token back.
 */
public class EncryptService extends IntentService {
    public static final String TAG = EncryptService.class.getSimpleName();
    /** Prefix of the encrypted token's preference key; equal to TAG, which LoginUtils.clearLoginKey removes. */
    public static final String KEY_PREFIX = TAG;

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    public static final String EXTRA_AUTHORITY = "authority";
    public static final String EXTRA_TOKEN_API = "loginTokenAPI";

    public EncryptService() {
        super(TAG);
    }

    public EncryptService(String name) {
        super(name);
    }

    public static Intent createIntent(Context context, String authority, String tokenApi) {
        return createIntent(context, EncryptService.class, authority, tokenApi);
    }

    /** The start intent of the given service for the authority's token. */
    static Intent createIntent(Context context, Class<? extends EncryptService> service, String authority, String tokenApi) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_AUTHORITY, authority);
        intent.putExtra(EXTRA_TOKEN_API, tokenApi);
        return intent;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The platform may pass a null intent when it restarts the service.
        if (intent == null) {
            return;
        }
        String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        // onHandleIntent runs on the service's worker thread, so the blocking network call is
        // allowed here.
        String token = fetchToken(this, intent.getStringExtra(EXTRA_TOKEN_API));
        // With no token nothing is written, and any earlier stored entry stays.
        if (token == null) {
            return;
        }
        String namespace = FingerprintOptInDialog.appendHost(authority);
        try {
            SharedPreferences.Editor editor = AppPrefs.getGlobalPrefs().edit();
            storeToken(editor, namespace, token);
            // The strings are put only after all encryption has succeeded, and apply runs only
            // then, so a half-written pair is never saved.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "could not encrypt the login token", e);
        }
    }

    /**
     * Calls the login token API (never from the HTTP cache) and returns the token of its answer,
     * {"response":{"token":"<URL-encoded login return API>"}}, decoded; null on any failure.
     */
    public static String fetchToken(Context context, String tokenApi) {
        // Covers both a null and an empty API URL.
        if (TextUtils.isEmpty(tokenApi)) {
            Log.e(TAG, "no login token API");
            return null;
        }
        Response response = NetworkClient.forceFetch(context, tokenApi);
        if (response == null) {
            Log.e(TAG, "login token API call failed");
            return null;
        }
        try {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(TAG, "login token API answered " + response.code());
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            JSONObject result = json.optJSONObject("response");
            String token = result != null ? result.optString("token", null) : null;
            if (TextUtils.isEmpty(token)) {
                Log.e(TAG, "login token API gave no token");
                return null;
            }
            // Also turns "+" into a space, as URL decoding does.
            return URLDecoder.decode(token, "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "could not read the login token", e);
            return null;
        } finally {
            // Closes the response on every path, including the early returns.
            response.close();
        }
    }

    /**
     * Encrypts the token with a fresh AES key (CBC, random IV); the key goes under the namespace,
     * wrapped by the RSA public key, and IV plus cipher text under KEY_PREFIX + namespace.
     */
    public void storeToken(SharedPreferences.Editor editor, String namespace, String token) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The AndroidKeyStore must be loaded with null before it is used.
        keyStore.load(null);
        // One key pair under the alias TAG wraps the AES keys of every authority.
        if (!keyStore.containsAlias(TAG)) {
            createKeyPair(this);
            keyStore.load(null);
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(TAG, null);

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A fresh 128-bit (16-byte) AES key on every store, so storing again replaces both values.
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        // 16 bytes is the AES block size. decryptToken reads the first 16 stored bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));

        Cipher rsa = rsaCipher();
        rsa.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
        byte[] wrappedKey = rsa.doFinal(secretKey.getEncoded());

        // Layout is IV then cipher text. Example: a 20-byte token pads to 32 bytes, so 48 bytes
        // are stored, 64 Base64 characters.
        byte[] stored = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        // NO_WRAP here must match the flag decryptToken decodes with.
        editor.putString(namespace, Base64.encodeToString(wrappedKey, Base64.NO_WRAP));
        editor.putString(KEY_PREFIX + namespace, Base64.encodeToString(stored, Base64.NO_WRAP));
    }

    /** The RSA key pair under the alias TAG, valid for 30 years. */
    public static void createKeyPair(Context context) throws Exception {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate runs from now until 30 years from now.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(TAG)
                .setSubject(new X500Principal("CN=" + TAG))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    /** Before API 23 the key store's RSA keys work only with the AndroidOpenSSL provider. */
    public static Cipher rsaCipher() throws Exception {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
    }

    /**
     * The stored token of the authority on the current site, or null when there is none or it
     * cannot be decrypted.
     */
    public static String decryptToken(Context context, String authority) {
        String namespace = FingerprintOptInDialog.appendHost(authority);
        SharedPreferences prefs = AppPrefs.getGlobalPrefs();
        String wrappedKey = prefs.getString(namespace, null);
        String stored = prefs.getString(KEY_PREFIX + namespace, null);
        // Both values are needed; either one alone cannot be decrypted.
        if (wrappedKey == null || stored == null) {
            Log.e(TAG, "no stored login token");
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(TAG, null);
            // Null when no key pair exists under the alias TAG.
            if (entry == null) {
                Log.e(TAG, "no key for the stored login token");
                return null;
            }
            Cipher rsa = rsaCipher();
            rsa.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            // The unwrapped bytes are the raw AES key.
            SecretKey secretKey = new SecretKeySpec(rsa.doFinal(Base64.decode(wrappedKey, Base64.NO_WRAP)), "AES");

            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; the rest is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, 16));
            // A value shorter than 16 bytes or with bad padding fails here, and the catch returns
            // null.
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "could not decrypt the login token", e);
            return null;
        }
    }
}
