/*
 * Keeps the device's licence in the private "license" preferences and obtains new licences from a
 * licence server. hasValidLocalLicense is a synchronous local check. activate runs the HTTP
 * exchange on a new thread and posts the outcome through a main-looper Handler, so callbacks may
 * touch views. A granted token and expiry are written by store before the callback is posted, so
 * code in onActivated already sees the licence as valid. serverUrl reads the system property on
 * every call, which lets tests redirect each request.
 */
package online.milerel.pokemulti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LicenseManager {
    private static final String KEY_SERVER = "pokemulti.licenseServer";
    private static final String KEY_TOKEN = "token";
    /**
     * The expiry is kept as epoch milliseconds so it can be compared directly with
     * System.currentTimeMillis.
     */
    private static final String KEY_EXPIRES_AT = "expires_at";

    /** The licence server's address; the system property points it at another server. */
    static String serverUrl() {
        return System.getProperty(KEY_SERVER, "https://license.example");
    }

    interface Callback {
        void onActivated();

        /**
         * The message is text ready to show to the user: either the server's own reason or a fixed
         * fallback.
         */
        void onFailed(String message);
    }

    private final SharedPreferences preferences;
    /**
     * The Handler is bound to the main looper whatever thread builds this object, so posted
     * callbacks always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LicenseManager(Context context) {
        preferences = context.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** True only while a stored licence has an expiry still ahead of the clock. */
    public boolean hasValidLocalLicense() {
        // A missing token gives false. A missing expiry defaults to 0, which is always in the
        // past. The comparison is strict, so an expiry equal to now is already invalid.
        return preferences.getString(KEY_TOKEN, null) != null
                && preferences.getLong(KEY_EXPIRES_AT, 0L) > System.currentTimeMillis();
    }

    /** Asks the licence server off the main thread; the callback runs on the main thread. */
    void activate(String email, Callback callback) {
        // Each call starts its own thread and nothing cancels it. The activity's disabled button
        // is what limits the user to one request at a time.
        new Thread(() -> {
            String failure;
            try {
                failure = requestLicense(email);
            } catch (IOException | JSONException e) {
                // This covers a refused connection, a connect or read timeout, and a JSONException
                // from a granted answer whose fields have the wrong types, such as a non-numeric
                // expiresAt.
                failure = "Não foi possível contactar o servidor de licenças.";
            }
            // failure is assigned in two branches, so it is not effectively final. The lambda
            // below can only capture this copy.
            String reason = failure;
            mainHandler.post(() -> {
                if (reason == null) {
                    callback.onActivated();
                } else {
                    callback.onFailed(reason);
                }
            });
        }).start();
    }

    /** Sends the e-mail; returns null once the granted licence is stored, else the refusal. */
    private String requestLicense(String email) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "/api/activate").openConnection();
        try {
            // Both timeouts are in milliseconds: 10 s to connect and 15 s per read. Hitting either
            // throws SocketTimeoutException, an IOException, which becomes the generic message.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream finishes the request body before getResponseCode sends the
            // request and reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("email", email).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                JSONObject answer = parse(read(connection.getInputStream()));
                // A 2xx answer counts as a grant only if it carries both fields. Otherwise control
                // falls through to the refusal path below.
                if (answer.has("token") && answer.has("expiresAt")) {
                    store(answer.getString("token"), answer.getLong("expiresAt"));
                    return null;
                }
            }
            // For an error status the error stream carries the body: a 403 with {"message":"x"}
            // yields "x", and a 500 with an HTML body yields the HTTP 500 fallback. For a 2xx
            // without the fields, getErrorStream is null, the body reads as "", and the fallback
            // names the 2xx status.
            return parse(read(connection.getErrorStream()))
                    .optString("message", "Licença recusada (HTTP " + status + ").");
        } finally {
            // The connection is released in finally, on success, on refusal and when an exception
            // escapes.
            connection.disconnect();
        }
    }

    /**
     * Never throws: an empty or unparseable body becomes an empty object, so optString falls back
     * to its default.
     */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body. This turns that case into an
        // empty string.
        if (in == null) return "";
        // try-with-resources closes the caller's stream once it has been fully read.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Stores the licence that the server granted; it is the local licence from then on. */
    void store(String token, long expiresAt) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so hasValidLocalLicense sees the new values immediately.
        preferences.edit().putString(KEY_TOKEN, token).putLong(KEY_EXPIRES_AT, expiresAt).apply();
    }
}
