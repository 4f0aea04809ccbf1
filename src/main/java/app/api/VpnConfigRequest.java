/*
 * Runs one login request off the main thread and reports the outcome through ResponseListener. A
 * login method builds a GET URL and calls execute. AsyncTask then calls onPreExecute, which
 * reports the start, and doInBackground, which fetches and parses the response. Last it calls
 * onPostExecute, or onCancelled after a cancel, and either one hands a Result to the listener. A
 * network failure, a non-200 reply, bad JSON and a failed decryption all become a Result with
 * status "NETWORK ERROR" and empty fields. AsyncTask lets an instance execute only once, so each
 * instance serves a single login.
 */
package app.api;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import io.lansatix.vpnclient.core.FileLogger;

public class VpnConfigRequest extends AsyncTask<String, Void, VpnConfigRequest.Result> {

    /**
     * Immutable outcome of one request; every Result built here gets non-null strings, because
     * parseResponse starts each field at "" and the error paths pass "".
     */
    public final class Result {
        private final String authStatus;
        private final String message;
        private final String configData;
        private final String clientUpdate;

        public String getConfigData () {
            return configData;
        }

        public String getMessage () {
            return message;
        }

        public String getAuthStatus () {
            return authStatus;
        }

        /**
         * True only for a non-empty payload, which is already decrypted by the time a Result is
         * built; error results always answer false.
         */
        public boolean hasConfigData () {
            return configData.length() > 0;
        }

        public boolean hasClientUpdate () {
            return clientUpdate.length() > 0;
        }

        // clientStatus is accepted but not kept
        private Result(String authStatus,
                       String message,
                       String configData,
                       String clientUpdate,
                       String clientStatus) {
            this.authStatus = authStatus;
            this.message = message;
            this.configData = configData;
            this.clientUpdate = clientUpdate;
        }
    }

    private String installId;
    private String key;
    private final ResponseListener listener;

    /**
     * The key supplies the AES key bytes for decrypting config_data, and installId is added to
     * every query without URL encoding.
     */
    public VpnConfigRequest (String key, String installId, ResponseListener listener) {
        super();
        this.installId = installId;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Only the token is trimmed and URI-encoded; version and installId are appended raw, so they
     * must already be URL-safe. A second execute on the same instance throws
     * IllegalStateException.
     */
    public void loginWithIdToken(String apiUri, String idToken, String version) {
        String url = apiUri + "/login?";
        url += "idToken=" + Uri.encode(idToken.trim());
        url += "&os=" + "win";
        url += "&ver=" + version;
        url += "&crypt=" + "1";
        url += "&installid=" + this.installId;
        super.execute(url);
    }

    /**
     * The password is never sent as typed: it is trimmed, hashed with md5 and sent as 32 lowercase
     * hex characters.
     */
    public void loginWithCredentials(String apiUri, String username, String password, String version) {
        String url = apiUri + "/login?";
        url += "u=" + Uri.encode(username.trim());
        url += "&p=" + md5(password.trim());
        url += "&os=" + "win";
        url += "&ver=" + version;
        url += "&crypt=" + "1";
        url += "&installid=" + this.installId;
        super.execute(url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before the background work starts.
        listener.onLoginStarted();
    }

    @Override
    protected VpnConfigRequest.Result doInBackground(String... args) {
        // args[0] is the single URL passed to execute by a login method.
        String response = this.httpGet(args[0]);
        // httpGet turns every failure and every non-200 reply into "", so an empty string is read
        // as a network error; a 200 with an empty body lands here too.
        if (response.isEmpty()) {
            return new VpnConfigRequest.Result(
                    "NETWORK ERROR",
                    "",
                    "",
                    "",
                    "");
        } else {
            return this.parseResponse(response);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute after a cancel, so the listener still gets exactly one
        // result.
        FileLogger.log("VPNConfigRequest", "onCancelled()");
        VpnConfigRequest.Result result = new VpnConfigRequest.Result(
                "CANCELED",
                "",
                "",
                "",
                "");
        listener.onLoginResult(result);
    }

    @Override
    protected void onPostExecute(VpnConfigRequest.Result result) {
        super.onPostExecute(result);
        listener.onLoginResult(result);
    }

    public interface ResponseListener {
        void onLoginStarted ();
        void onLoginResult (Result result);
    }

    /**
     * Returns the response body for HTTP 200, with its lines joined and no line breaks, because
     * readLine strips them; otherwise it returns "".
     */
    private String httpGet(String url) {
        StringBuilder stringBuilder = new StringBuilder();

        // the query holds credentials, so only the part before it is logged
        int queryStart = url.indexOf('?');
        FileLogger.log("VPNConfigRequest", "GET " + (queryStart >= 0 ? url.substring(0, queryStart) : url));

        HttpURLConnection urlConnection = null;
        try {

            URL urlInstance = new URL(url);
            urlConnection = (HttpURLConnection) urlInstance.openConnection();

            // With 15-second connect and read timeouts, a server that stops answering ends in ""
            // instead of blocking the task forever.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setInstanceFollowRedirects(true);

            // Tags the socket traffic of this thread for TrafficStats; the tag stays on the thread
            // after the call.
            TrafficStats.setThreadStatsTag(10000);

            // The first getResponseCode call sends the request and waits for the status line;
            // later calls reuse that result.
            FileLogger.log("VPNConfigRequest", "ResponseCode: " + urlConnection.getResponseCode());
            FileLogger.log("VPNConfigRequest", "ResponseMessage: " + urlConnection.getResponseMessage());

            BufferedInputStream inputStream;
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                // The error stream can be null when there is no body; reading it then throws, and
                // the catch below returns "".
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }
            BufferedReader inputBuffer = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            while ((line = inputBuffer.readLine()) != null)
                stringBuilder.append(line);

            // The error body is read to the end and then dropped, so any non-200 reply yields "".
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                stringBuilder.setLength(0);
            }

            inputBuffer.close();
            inputStream.close();

            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) urlConnection.disconnect();
            // Clears any partial body so a failure halfway through reading never returns truncated
            // text.
            stringBuilder.setLength(0);
        }

        return stringBuilder.toString();
    }

    /**
     * Missing keys stay "", so a reply with only auth_status and message still gives a usable
     * Result. Input that is not a JSON object gives "NETWORK ERROR".
     */
    private Result parseResponse(String response) {
        String authStatus = "";
        String message = "";
        String clientUpdate = "";
        String configData = "";
        String clientStatus = "";
        try {

            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("auth_status"))
                authStatus = jsonObject.getString("auth_status");

            if (jsonObject.has("message"))
                message = jsonObject.getString("message");

            if (jsonObject.has("client_update"))
                clientUpdate = jsonObject.getString("client_update");

            if (jsonObject.has("config_data"))
                configData = jsonObject.getString("config_data");

            if (jsonObject.has("client_status"))
                clientStatus = jsonObject.getString("client_status");

            FileLogger.log("VPNConfigRequest", "auth_status: " + authStatus);
            FileLogger.log("VPNConfigRequest", "client_status: " + clientStatus);
            FileLogger.log("VPNConfigRequest", "message: " + message);
            FileLogger.log("VPNConfigRequest", "client_update: " + clientUpdate);
            // Only the length of config_data is logged, never its content.
            FileLogger.log("VPNConfigRequest", "config_data size: " + configData.length());

            // Responses without config data, for example a refused login, skip decryption and keep
            // their status and message.
            if (!TextUtils.isEmpty(configData)) {
                try {
                    byte[] initVector = { 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00 };

                    configData = decryptAes(key, initVector, configData);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    FileLogger.log("VPNConfigRequest", "decrypt error: " + e.getMessage());
                    // A decryption failure drops the whole response, including an auth_status the
                    // server did send.
                    return new VpnConfigRequest.Result("NETWORK ERROR", "", "", "", "");
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            FileLogger.log("VPNConfigRequest", "parseResponse Exception");
            return new VpnConfigRequest.Result("NETWORK ERROR", "", "", "", "");
        }

        FileLogger.log("VPNConfigRequest", "login: auth_status:" + authStatus);
        return new VpnConfigRequest.Result(
                authStatus,
                message,
                configData,
                clientUpdate,
                clientStatus);
    }

    /**
     * Hex-encodes the digest two digits per byte. The mask keeps bytes at or above 0x80 positive,
     * so byte -1 becomes "ff" and 0x0a becomes "0a". The input bytes use the platform default
     * charset, and the method returns "" if MD5 is unavailable.
     */
    private String md5(String data) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(data.getBytes());
            byte[] bytes = m.digest();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                s.append(String.format("%02x", bytes[i] & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The key string's bytes must number 16, 24 or 32, or init throws InvalidKeyException. Without
     * padding, the decoded data must be a whole number of 16-byte blocks, or doFinal throws
     * IllegalBlockSizeException. No bytes are stripped, so any trailing fill the server added
     * stays in the returned text.
     */
    private static String decryptAes(String stringKey, byte[] initVector, String data)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {

        byte[] key = stringKey.getBytes();
        byte[] dataByte = Base64.decode(data, Base64.DEFAULT);

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(
                Cipher.DECRYPT_MODE,
                secretKeySpec,
                new IvParameterSpec(initVector));

        byte[] decrypted = cipher.doFinal(dataByte);

        return new String(decrypted);
    }
}
