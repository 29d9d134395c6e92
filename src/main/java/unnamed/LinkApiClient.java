/*
 * Calls a device-linking HTTP service and keeps the link session (origin, account, binding id,
 * access and refresh tokens) AES-GCM encrypted in private SharedPreferences under an Android
 * Keystore key. proxyRequest is the entry point: it checks method and path against a fixed
 * whitelist, then either redeems a link code and stores a new session, or loads the stored
 * session, matches the caller's binding id and sends the call with its bearer token. An expired
 * token is refreshed once and the call retried; any 401 or a successful unlink deletes the
 * session. sendRequest does the HTTP work and wraps the status plus the parsed JSON body.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.plugin.JSObject;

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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class LinkApiClient {
    public final Activity activity;
    public final ExecutorService executor;
    public boolean busy;

    public LinkApiClient(Activity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public final UpdateManager getDeviceInfo() {
        return UpdateManager.holder.getInstance(this.activity);
    }

    public final String getApiOrigin() {
        Context context = this.activity;
        // getIdentifier returns 0 when no string resource has that name, so link_api_origin wins
        // and account_api_origin is only a fallback; with neither, the error is logged and null
        // returned.
        int identifier = context.getResources().getIdentifier("link_api_origin", "string", context.getPackageName());
        if (identifier == 0) {
            identifier = context.getResources().getIdentifier("account_api_origin", "string", context.getPackageName());
        }
        if (identifier != 0) {
            return context.getString(identifier);
        } else {
            Logger.stateError("缺少关联服务配置");
            return null;
        }
    }

    /**
     * Returns the stored session only if it decrypts and its origin equals the current
     * getApiOrigin, so changing the configured origin hides old credentials; with nothing stored
     * it returns null without touching the Keystore. Altered ciphertext fails the GCM tag check in
     * doFinal and throws instead of returning null.
     */
    public final JSONObject loadSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String encoded = this.activity.getSharedPreferences("link-auth", Context.MODE_PRIVATE).getString("session", null);
        if (encoded != null) {
            // Stored value is the 12-byte GCM IV followed by the ciphertext
            byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = getOrCreateKey();
            byte[] iv = ByteArrays.copyOfRange(combined, 0, 12);
            // A 128-bit GCM tag length; the IV must be the one saveSession read from its cipher.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] plaintext = cipher.doFinal(ByteArrays.copyOfRange(combined, 12, combined.length));
            JSONObject session;
            try {
                String json = new String(plaintext, Charsets.UTF_8);
                session = new JSONObject(json);
            } finally {
                // The decrypted bytes hold the tokens, so they are zeroed in finally even when
                // JSON parsing throws.
                Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
            }
            // optString gives an empty string when origin is absent, and a null configured origin
            // never matches, so both cases return null.
            return session.optString("origin").equals(this.getApiOrigin()) ? session : null;
        } else {
            return null;
        }
    }

    /**
     * A null session deletes the stored entry; otherwise the JSON is encrypted and written over
     * the previous value, so only one session exists at a time. commit() writes synchronously and
     * returns false on failure, which is logged rather than thrown.
     */
    public final void saveSession(JSONObject session) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Context activity = this.activity;
        if (session == null) {
            boolean committed = activity.getSharedPreferences("link-auth", Context.MODE_PRIVATE).edit().remove("session").commit();
            if (!committed) {
                Logger.stateError("Check failed.");
            }
        } else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one that getIV reads back after
            // init.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] plaintext = session.toString().getBytes(Charsets.UTF_8);
            String encoded;
            try {
                byte[] iv = cipher.getIV();
                byte[] encrypted = cipher.doFinal(plaintext);
                // IV first, then ciphertext with its tag: a 100-byte JSON with a 12-byte IV and
                // 16-byte tag gives 12 + 116 = 128 bytes before Base64.
                byte[] combined = new byte[iv.length + encrypted.length];
                int offset = iv.length;
                System.arraycopy(iv, 0, combined, 0, iv.length);
                System.arraycopy(encrypted, 0, combined, offset, encrypted.length);
                // NO_WRAP gives a single line that loadSession decodes with the same flag.
                encoded = Base64.encodeToString(combined, Base64.NO_WRAP);
            } finally {
                Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
            }

            boolean committed = activity.getSharedPreferences("link-auth", Context.MODE_PRIVATE).edit().putString("session", encoded).commit();
            if (!committed) {
                Logger.stateError("保存关联凭证失败，请重试");
            }
        }
    }

    /**
     * Resolves path against the configured origin, sends one request with device headers and an
     * optional bearer token, and returns {status, data} with data as the body parsed into a JSON
     * object; returns null after logging when the origin's scheme is refused.
     */
    public final JSObject sendRequest(String path, String method, String body, String token)
            throws IOException, JSONException {
        URL url = new URL(this.getApiOrigin());
        boolean isDebuggable = (this.activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // URL.getHost keeps the brackets of an IPv6 literal, which is why the loopback list holds
        // [::1] rather than ::1.
        String protocol = url.getProtocol();
        // Plain HTTP is only accepted for loopback hosts in debuggable builds
        if (!protocol.equals("https") && !(isDebuggable && url.getProtocol().equals("http") && CollectionUtil.listOf(
                new String[]{"localhost", "127.0.0.1", "[::1]"}).contains(url.getHost()))) {
            Logger.stateError("关联服务必须使用 HTTPS");
            return null;
        } else {
            // An absolute path such as /api/link/refresh replaces any path in the origin, keeping
            // only scheme, host and port.
            URL fullUrl = new URL(url, path);
            HttpURLConnection conn = (HttpURLConnection) fullUrl.openConnection();

            try {
                // Redirects are not followed, so a 3xx comes back as its own status, is read from
                // the input stream and must still carry a JSON body.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(25000);
                conn.setRequestMethod(method);
                // These headers go on every call, including redeem and refresh.
                conn.setRequestProperty("X-Client-Device-Id", this.getDeviceInfo().deviceId);
                conn.setRequestProperty("X-Client-Platform", "android");
                conn.setRequestProperty("X-Client-Version-Code", String.valueOf(this.getDeviceInfo().versionCode));
                // Redeem and refresh pass null, and an empty token is treated the same, so those
                // calls carry no Authorization header.
                if (token != null && token.length() != 0) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                if (body != null) {
                    byte[] bytes = body.getBytes(Charsets.UTF_8);
                    // 2097152 is 2 × 1024 × 1024; the size is checked on the encoded bytes before
                    // any output stream is opened.
                    if (bytes.length > 2097152) {
                        throw new IllegalStateException("请求内容超过 2 MB");
                    }

                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream outputStream = conn.getOutputStream()) {
                        outputStream.write(bytes);
                    }
                }

                // getResponseCode sends the request and waits for the status, bounded by the 10 s
                // connect and 25 s read timeouts set above.
                int statusCode = conn.getResponseCode();
                boolean isError = statusCode >= 400;
                // Statuses of 400 and above are read from the error stream, which is null when the
                // server sent no body and leads to the exception below; a 404 with a JSON body
                // still returns normally.
                InputStream inputStream = isError ? conn.getErrorStream() : conn.getInputStream();
                if (inputStream == null) {
                    throw new IllegalStateException("服务器响应无效");
                } else {
                    InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                    String responseBody;
                    try (BufferedReader bReader = new BufferedReader(reader, 8192)) {
                        responseBody = StreamUtil.readText(bReader);
                    }

                    // A body that is not a JSON object, including an empty one, throws
                    // JSONException, so callers only see a parsed object under data.
                    return (new JSObject())
                            .put("status", statusCode)
                            .put("data", new JSONObject(responseBody));
                }
            } finally {
                // Runs on every exit path, including the size check and JSON failures.
                conn.disconnect();
            }
        }
    }

    public static boolean isSuccess(JSObject response) throws JSONException {
        int status = response.getInt("status");
        // Inclusive 2xx range: 200 and 299 pass, 199 and 300 fail.
        return status <= 299 && 200 <= status;
    }

    /**
     * Builds a local 401 in the same shape as a server reply, so a missing or mismatched session
     * reaches the caller like a server-side revocation; no request is sent.
     */
    public static JSObject revokedResponse() throws JSONException {
        return (new JSObject())
                .put("status", 401)
                .put("data", (new JSONObject())
                        .put("code", 401)
                        .put("data", JSONObject.NULL)
                        .put("error_code", "LINK_TOKEN_REVOKED")
                        .put("msg", "关联已变更或失效，请重新关联"));
    }

    public final JSObject proxyRequest(JSONObject request) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String path = request.getString("path");
        String method = request.getString("method");
        // Locale.ROOT keeps case mapping independent of the device locale, so get and GET both
        // match below.
        method = method.toUpperCase(Locale.ROOT);
        // A path with percent-encoding, a backslash, a dot-dot, a query or a fragment is rejected
        // before the whitelist, so the exact string compared below is the one resolved against the
        // origin.
        List forbidden = CollectionUtil.listOf(new String[]{"%", "\\", "..", "?", "#"});
        boolean hasForbidden = false;
        if (!forbidden.isEmpty()) {
            Iterator iterator = forbidden.iterator();
            while (iterator.hasNext()) {
                String item = (String) iterator.next();
                if (TextUtil.contains(path, item)) {
                    hasForbidden = true;
                    break;
                }
            }
        }

        // Only whitelisted link API paths may be proxied
        boolean allowed = false;
        if (!hasForbidden) {
            // GET allows one path, POST allows three fixed paths or the gacha sync pattern, and
            // every other method stays rejected.
            if (method.equals("GET")) {
                allowed = path.equals("/api/link/device/me");
            } else if (method.equals("POST")) {
                List allowedPaths = CollectionUtil.listOf(new String[]{"/api/link/device/redeem",
                        "/api/link/device/unlink", "/api/link/gacha/sync/start"});
                if (allowedPaths.contains(path)) {
                    allowed = true;
                } else {
                    // Matches /api/link/gacha/<UUID>/sync/upload or .../sync/finish with upper- or
                    // lower-case hex; a UUID in braces or without hyphens fails.
                    Pattern pattern = Pattern.compile("^/api/link/gacha/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/sync/(upload|finish)$");
                    allowed = pattern.matcher(path).matches();
                }
            }
        }

        if (allowed) {
            String body;
            // Body becomes null when the key is absent, JSON null or an empty string; a non-string
            // value is sent as its JSON text through optString.
            if (!request.isNull("body")) {
                String rawBody = request.optString("body");
                body = rawBody.length() > 0 ? rawBody : null;
            } else {
                body = null;
            }

            // Redeem is the only call made without a stored session or token; without a body it
            // logs and returns null instead of sending.
            if (path.equals("/api/link/device/redeem")) {
                if (body != null) {
                    // The caller's body must be a JSON object; deviceId, clientType and
                    // clientVersion are set after parsing, so they override same-named keys from
                    // the caller.
                    String redeemBody = (new JSONObject(body))
                            .put("deviceId", this.getDeviceInfo().deviceId)
                            .put("clientType", "app")
                            .put("clientVersion", this.getDeviceInfo().versionCode)
                            .toString();
                    JSObject response = this.sendRequest(path, method, redeemBody, null);
                    if (isSuccess(response)) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject redeem = data.getJSONObject("data");
                        // A successful redeem replaces any earlier session with one bound to the
                        // current origin and a new random bindingId, which later calls are checked
                        // against.
                        JSONObject session = (new JSONObject())
                                .put("origin", this.getApiOrigin())
                                .put("account", redeem.getJSONObject("account"))
                                .put("bindingId", UUID.randomUUID().toString());
                        // Must run before the tokens are blanked below, since copyCredentials
                        // reads the same data.data object as redeem.
                        copyCredentials(session, response);
                        this.saveSession(session);
                        // Tokens stay in the encrypted session only
                        redeem.put("accessToken", "").put("refreshToken", "");
                        return response;
                    } else {
                        return response;
                    }
                } else {
                    Logger.stateError("缺少关联码");
                    return null;
                }
            } else {
                // Every other whitelisted call needs a stored session for the current origin and a
                // matching bindingId from the caller; otherwise a synthetic 401 is returned
                // without contacting the server.
                JSONObject session = this.loadSession();
                if (session == null) {
                    return revokedResponse();
                } else {
                    if (!request.optString("bindingId").equals(session.getString("bindingId"))) {
                        return revokedResponse();
                    } else {
                        JSObject response = this.sendRequest(path, method, body, session.getString("accessToken"));
                        JSONObject data = response.getJSONObject("data");
                        String errorCode = data.optString("error_code");
                        // On LINK_TOKEN_EXPIRED the refresh token is exchanged once; on success
                        // the new tokens are saved and the original call retried a single time,
                        // and on failure the refresh reply itself is returned.
                        if (errorCode.equals("LINK_TOKEN_EXPIRED")) {
                            String refreshToken = session.getString("refreshToken");
                            String refreshBody = (new JSONObject()).put("refreshToken", refreshToken).put("deviceId", this.getDeviceInfo().deviceId).toString();
                            response = this.sendRequest("/api/link/refresh", "POST", refreshBody, null);
                            if (isSuccess(response)) {
                                copyCredentials(session, response);
                                this.saveSession(session);
                                response = this.sendRequest(path, method, body, session.getString("accessToken"));
                            }
                        }

                        // A 401 from the call, the retry or the refresh deletes the session, as
                        // does a 2xx unlink; every other reply leaves it as it is.
                        int status = response.getInt("status");
                        if (status != 401) {
                            if (!path.equals("/api/link/device/unlink") || !isSuccess(response)) {
                                return response;
                            }
                            this.saveSession(null);
                            return response;
                        } else {
                            this.saveSession(null);
                            return response;
                        }
                    }
                }
            }
        } else {
            Logger.stateError("关联请求路径无效");
            return null;
        }
    }

    /**
     * Reads accessToken then refreshToken from data.data; a missing key throws JSONException,
     * while an empty value logs and stops, so an empty refreshToken leaves the new accessToken
     * already copied.
     */
    public static void copyCredentials(JSONObject destination, JSObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data").getJSONObject("data");
        for (String key : (List<String>) CollectionUtil.listOf(new String[]{"accessToken", "refreshToken"})) {
            String value = data.getString(key);
            if (value.length() <= 0) {
                Logger.stateError("服务器关联凭证不完整");
                return;
            }

            destination.put(key, value);
        }
    }

    /**
     * Keystore entries persist across launches, so the same key decrypts sessions written earlier;
     * load(null) must run before getKey on AndroidKeyStore. With no secret key under the alias, an
     * AES key is generated inside the Keystore for GCM without padding, to encrypt and decrypt.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey("lsxy-link", null);
        SecretKey existing = key instanceof SecretKey ? (SecretKey) key : null;
        if (existing != null) {
            return existing;
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder(
                    "lsxy-link", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"})
                    .setEncryptionPaddings(new String[]{"NoPadding"})
                    .build();

            generator.init(spec);
            return generator.generateKey();
        }
    }
}
