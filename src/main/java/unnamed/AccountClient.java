/*
 * Keeps an account session encrypted in app preferences and relays account API calls over HTTPS.
 * Sessions are encrypted with AES-GCM under a key held in the Android keystore, which is created
 * on first use, and are stored as Base64 of the IV followed by the ciphertext; readSession
 * reverses saveSession exactly. sendRequest checks configuration, protocol, path prefix, method
 * and body size before sending, and returns the status, the parsed body and the ETag as a plugin
 * object. Most rejected requests show a toast and return null instead of throwing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.plugin.JSObject;

import com.qualavia.capture.ExamplePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AccountClient {
    public final Activity activity;
    public final ExamplePlugin plugin;
    /**
     * Single worker thread, so any tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor;

    public AccountClient(Activity activity, ExamplePlugin plugin) {
        this.activity = activity;
        this.plugin = plugin;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Looks up the AES key under a fixed alias and generates one only when the alias holds no
     * secret key, so later calls reuse the same key; a session saved under a replaced key can no
     * longer be decrypted.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before use and takes no input stream, hence null.
        keyStore.load(null);

        Key key = keyStore.getKey("lsxy-account", null);
        SecretKey secretKey = null;
        if (key instanceof SecretKey) {
            secretKey = (SecretKey) key;
        }
        if (secretKey != null) {
            return secretKey;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // GCM with no padding is the only mode this key allows, matching the AES/GCM/NoPadding
        // cipher used by readSession and saveSession.
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec
                .Builder("lsxy-account", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();

        keyGenerator.init(keySpec);

        return keyGenerator.generateKey();
    }

    /**
     * Returns null when nothing is saved; otherwise splits off the IV, decrypts, and parses the
     * text as a JSON object. A value that was altered or written under another key fails GCM
     * authentication and throws instead of returning data.
     */
    public final JSONObject readSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Context context = activity;

        String savedString = context.getSharedPreferences("account-auth", Context.MODE_PRIVATE).getString("session", null);
        if (savedString == null) {
            return null;
        }

        // NO_WRAP matches the encoding used in saveSession.
        byte[] combined = Base64.decode(savedString, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = getOrCreateKey();

        // The stored value is the 12-byte IV followed by the ciphertext
        byte[] iv = ByteArrays.copyOfRange(combined, 0, 12);

        // The 128-bit tag length must match the default tag that saveSession's parameterless init
        // produces.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        byte[] encrypted = ByteArrays.copyOfRange(combined, 12, combined.length);

        // doFinal also verifies and strips the 16-byte authentication tag at the end of the
        // ciphertext.
        byte[] plaintextBytes = cipher.doFinal(encrypted);

        return new JSONObject(new String(plaintextBytes, Charsets.UTF_8));
    }

    /**
     * A null session deletes the stored value; otherwise the session is encrypted and overwrites
     * any previous one. commit is synchronous, and a false result is reported by a toast, not an
     * exception.
     */
    public final void saveSession(String session) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Context context = activity;

        if (session == null) {
            SharedPreferences prefs = context.getSharedPreferences("account-auth", Context.MODE_PRIVATE);

            if (!prefs.edit().remove("session").commit()) {
                ToastLogger.show("Check failed.");
                return;
            }

        } else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = getOrCreateKey();

            // No IV is passed, so a fresh random 12-byte IV is generated for each encryption and
            // read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();

            byte[] encrypted = cipher.doFinal(session.getBytes(Charsets.UTF_8));

            // Worked size: a 5-byte session yields 5 + 16 tag bytes of ciphertext, so combined is
            // 12 + 21 = 33 bytes, which encode to 44 Base64 characters.
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);

            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

            SharedPreferences prefs = context.getSharedPreferences("account-auth", Context.MODE_PRIVATE);

            if (!prefs.edit().putString("session", Base64.encodeToString(combined, Base64.NO_WRAP)).commit()) {
                ToastLogger.show("Check failed.");
                return;
            }
        }
    }

    /**
     * Sends one HTTP request described by a JSON object with path, method and optional
     * authorization, headers and body. Returns null after a toast when configuration or the
     * request is rejected.
     */
    public final JSObject sendRequest(JSONObject request) throws IOException, JSONException {
        Context context = activity;

        // The API origin comes from a string resource looked up by name; an id of 0 means the
        // resource does not exist.
        int resourceId = context.getResources().getIdentifier("account_api_origin", "string", context.getPackageName());

        if (resourceId == 0) {
            ToastLogger.show("缺少账号服务配置");
            return null;
        }

        String accountApiOrigin = context.getString(resourceId);

        // A blank origin skips to the toast at the end of the method.
        if (!TextUtil.isBlank(accountApiOrigin)) {
            URL origin = new URL(accountApiOrigin);

            String protocol = origin.getProtocol();
            if (!StringEquals.equals(protocol, "https")) {
                ToastLogger.show("账号服务必须使用 HTTPS");
                return null;
            }

            String path = request.getString("path");
            // The path must start with one of these prefixes: /api/account/profile passes, while
            // /api/admin does not.
            List<String> allowedPaths = CollectionUtil.listOf(new String[]{"/api/auth/", "/api/account", "/api/legal/", "/api/gacha/", "/api/gacha-public/", "/api/client/"});

            boolean matches = false;

            for (String allowedPath : allowedPaths) {
                if (path.startsWith(allowedPath)) {
                    matches = true;
                    break;
                }
            }

            // Paths with an allowed prefix are still refused if they contain a dot-dot sequence or
            // a backslash, so /api/auth/../x is not accepted.
            if (!matches || TextUtil.contains(path, "..") || TextUtil.indexOf('\\', 2, path) >= 0) {
                ToastLogger.show("请求路径无效");
                return null;
            }

            URL url = new URL(origin, path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response reaches the caller as its status.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);

            String methodName = request.getString("method");

            String upperMethod = methodName.toUpperCase(Locale.ROOT);

            // The method is uppercased with the root locale before comparison, so get and Post are
            // accepted, while PUT or DELETE are refused.
            if (!upperMethod.equals("GET") && !upperMethod.equals("POST")) {
                ToastLogger.show("请求方式无效");
                return null;
            }

            conn.setRequestMethod(upperMethod);

            // Every request carries platform, version code and device id headers taken from the
            // UpdateManager instance.
            UpdateManager updateManager = UpdateManager.holder.getInstance(context);

            conn.setRequestProperty("X-Client-Platform", "android");
            conn.setRequestProperty("X-Client-Version-Code", String.valueOf(updateManager.versionCode));
            conn.setRequestProperty("X-Client-Device-Id", updateManager.deviceId);

            String authorization = request.optString("authorization");

            if (!TextUtil.isBlank(authorization)) {
                conn.setRequestProperty("Authorization", authorization);
            }

            // Of the caller's headers, only those matching if-none-match are forwarded, which lets
            // the ETag returned below be sent back on a later request.
            JSONObject headers = request.optJSONObject("headers");
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String header = keys.next();
                        if (HeaderUtil.equalsIgnoreCase(header, "if-none-match")) {
                            conn.setRequestProperty(header, headers.getString(header));
                        }
                    }
                }
            }

            try {
                // A missing or JSON-null body sends no payload and leaves doOutput off.
                if (request.has("body") && !request.isNull("body")) {
                    String body = request.getString("body");

                    byte[] bytes = body.getBytes(Charsets.UTF_8);

                    // The limit applies to the UTF-8 byte length, not to characters; exceeding it
                    // throws, and the finally block still disconnects.
                    if (bytes.length > 2000000) {
                        throw new IllegalStateException("请求过大");
                    }

                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");

                    try (OutputStream outputStream = conn.getOutputStream()) {
                        outputStream.write(bytes);
                    }
                }

                int statusCode = conn.getResponseCode();
                // Statuses of 400 and above carry their body on the error stream, which may be
                // null, so responseText can stay null.
                InputStream inputStream = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();

                String responseText = null;

                if (inputStream != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192)) {
                        responseText = StreamUtil.readText(reader);
                    }
                }

                Object dataObject;
                if (responseText == null) {
                    responseText = "";
                }

                // An empty or blank body becomes JSONObject.NULL; otherwise nextValue parses only
                // the first JSON value, which may be an object, array, string or number.
                if (TextUtil.isBlank(responseText)) {
                    dataObject = JSONObject.NULL;
                } else {
                    JSONTokener tokener = new JSONTokener(responseText);
                    dataObject = tokener.nextValue();
                }

                // Only the ETag header is passed back, under the lowercase key etag.
                JSObject nextHeaders = new JSObject();
                String etag = conn.getHeaderField("ETag");
                if (etag != null) {
                    nextHeaders.put("etag", etag);
                }

                JSObject response = new JSObject()
                        .put("status", statusCode)
                        .put("data", dataObject)
                        .put("headers", nextHeaders);

                return response;

            } finally {
                // Runs on every exit from the try block, including the oversized-body exception
                // and I/O failures.
                conn.disconnect();
            }
        }

        // Reached only when the configured origin is blank.
        ToastLogger.show("请配置账号服务地址");
        return null;
    }
}
