/*
 * Sends a user feedback message, together with both application logs, to a server on a background
 * thread and reports the server's status string to a listener on the main thread. send packs the
 * URL, install id, sender address, message and version into the AsyncTask argument array.
 * doInBackground reads the logs, Base64-encodes the text fields into a JSON body, posts it and
 * extracts the status. The listener receives FAIL for encoding, network or HTTP failures, CANCELED
 * after cancellation, and otherwise whatever status the server returned.
 */
package app.api;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import io.lansatix.vpnclient.core.FileLogger;

public class FeedbackRequest extends AsyncTask<String, Void, String> {
    private final FeedbackListener listener;

    public FeedbackRequest(FeedbackListener listener) {
        this.listener = listener;
    }

    /**
     * Defaults to FAIL, so a reply that is not JSON or lacks a status key is reported the same as
     * a failed request.
     */
    private String parseStatus(String response) {
        String status = "FAIL";

        try {
            JSONObject jsonResult = new JSONObject(response);

            if (jsonResult.has("status")) {
                status = jsonResult.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    public void send(String url, String installId, String mailFrom, String message, String version) {
        // The argument order must match the indexes doInBackground reads: 0 URL, 1 install id, 2
        // sender address, 3 message, 4 version.
        execute(new String[] {url, installId, mailFrom, message, version});
    }

    @Override
    protected void onCancelled() {
        FileLogger.log("SendFeedbackRequest", "Cancelled");
        // Called in place of onPostExecute when the task is cancelled, so the listener still gets
        // a status.
        listener.onFeedbackResult("CANCELED");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The body is returned only for HTTP 200. Any other status, and any exception, yields an empty
     * string.
     */
    private String post(String url, String params) {
        StringBuilder response = new StringBuilder();

        URL requestUrl = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;
        try {
            FileLogger.log("SendFeedbackRequest", "POST " + url);
            FileLogger.log("SendFeedbackRequest", "Params: " + params);

            requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // Request properties are set before getOutputStream opens the connection, because
            // after that they can no longer be changed.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setInstanceFollowRedirects(true);

            TrafficStats.setThreadStatsTag(10000);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStream out = urlConnection.getOutputStream();
            out.write(params.getBytes());
            out.flush();
            out.close();

            urlConnection.connect();

            FileLogger.log("SendFeedbackRequest", "ResponseCode: " + urlConnection.getResponseCode());
            FileLogger.log("SendFeedbackRequest", "ResponseMessage: " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }

            FileLogger.log("SendFeedbackRequest", response.toString());

            // Non-200 bodies are logged but dropped, so doInBackground turns them into FAIL rather
            // than parsing them.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                response.setLength(0);
            }

            bufferedReader.close();
            inputStream.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) urlConnection.disconnect();
            response.setLength(0);
        }

        return response.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        JSONObject jsonParams = new JSONObject();

        String log = FileLogger.getLog();
        String bagent_log = FileLogger.getBagentLog();

        FileLogger.log("SendFeedbackRequest", "sendFeedback(" + params[0]  + ", " + params[1] + ", " + params[2]
                + ", " + params[3] + ", " + params[4] + ", log_len = " + log.length() + ", bagent_log_len = " + bagent_log.length() + " )");

        try {
            // Base64.DEFAULT inserts line breaks every 76 output characters, so the encoded values
            // sent in the JSON contain newline characters.
            String emailEncoded = Base64.encodeToString(params[2].getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String messageEncoded = Base64.encodeToString(params[3].getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String logEncoded = Base64.encodeToString(log.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String bagent_logEncoded = Base64.encodeToString(bagent_log.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            jsonParams.put("token", "API_TOKEN_PLACEHOLDER");
            jsonParams.put("installid", params[1]);
            jsonParams.put("email", emailEncoded);
            jsonParams.put("message", messageEncoded);
            jsonParams.put("ver", params[4]);
            jsonParams.put("os", "and");
            jsonParams.put("log", logEncoded);
            jsonParams.put("bagent_log", bagent_logEncoded);
        } catch (Exception e) {
            e.printStackTrace();
            return "FAIL";
        }

        String response = post(params[0], jsonParams.toString());
        if (response.isEmpty()) {
            return "FAIL";
        }

        return parseStatus(response);
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        // AsyncTask runs this on the main thread, so the listener may update the UI directly.
        listener.onFeedbackResult(status);
    }

    public interface FeedbackListener {
        void onFeedbackResult(String status);
    }
}
