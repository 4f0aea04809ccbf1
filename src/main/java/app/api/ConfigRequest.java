/*
 * Fetches a node and port from a configuration endpoint on a background thread and hands the
 * outcome to a listener on the main thread. start packs the install id, endpoint URL and version
 * into the AsyncTask argument array. doInBackground builds a JSON body, posts it and parses the
 * reply into a Result, which onPostExecute delivers. Failed requests come back as a Result with
 * status FAIL or Network error, and cancellation as CANCELED. Like any AsyncTask, an instance can
 * be executed only once.
 */
package app.api;

import android.net.TrafficStats;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import io.lansatix.vpnclient.core.FileLogger;

public class ConfigRequest extends AsyncTask<String, Void, ConfigRequest.Result> {
    private final ConfigListener listener;

    public ConfigRequest(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty string when the JSON cannot be built, and doInBackground treats that as a
     * network error.
     */
    private String buildBody(String installId, String version) {
        JSONObject requestJson = new JSONObject();

        try {
            requestJson.put("token", "API_TOKEN_PLACEHOLDER");
            requestJson.put("installid", installId);
            requestJson.put("ver", version);
        } catch (JSONException e) {
            e.printStackTrace();
            FileLogger.log("BagentConfigRequest", e.getMessage());
            return "";
        }

        return requestJson.toString();
    }

    public void start(String installId, String bagentHost, String version) {
        FileLogger.log("BagentConfigRequest", "requestConfig(" + installId  + ", " + bagentHost + ", " + version + ")");
        // The array order matters: doInBackground reads index 0 as the install id, 1 as the URL
        // and 2 as the version.
        execute(new String[] {installId, bagentHost, version});
    }

    @Override
    protected void onCancelled() {
        FileLogger.log("BagentConfigRequest", "Cancelled");
        ConfigRequest.Result result = new ConfigRequest.Result("CANCELED", "", "", 0, "");
        listener.onConfigResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the response body only for HTTP 200. Any other status code or any exception yields
     * an empty string, which the caller maps to a network error.
     */
    private String post(String url, String params) {
        StringBuilder response = new StringBuilder();

        FileLogger.log("BagentConfigRequest", "POST: " + url  + ", Params: " + params);

        URL requestUrl = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;
        try {
            requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();

            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setInstanceFollowRedirects(true);

            // Tags sockets opened from this thread so Android traffic statistics attribute them to
            // this tag.
            TrafficStats.setThreadStatsTag(10000);

            // Headers and method must be set before getOutputStream, which opens the connection.
            // Changing them afterwards throws IllegalStateException.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStream out = urlConnection.getOutputStream();
            out.write(params.getBytes());
            out.flush();
            out.close();

            urlConnection.connect();

            FileLogger.log("BagentConfigRequest", "ResponseCode: " + urlConnection.getResponseCode());
            FileLogger.log("BagentConfigRequest", "ResponseMessage: " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                // getErrorStream can be null when the server sent no body. Reading it then throws,
                // and the catch block returns an empty response.
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }

            FileLogger.log("BagentConfigRequest", response.toString());

            // A non-200 body is logged above but discarded here, so error pages never reach the
            // JSON parser.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                response.setLength(0);
            }

            bufferedReader.close();
            inputStream.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("BagentConfigRequest", e.getMessage());
            if (urlConnection != null) urlConnection.disconnect();
            response.setLength(0);
        }

        return response.toString();
    }

    /**
     * A status of FAIL short-circuits to a FAIL result, and any other or missing status falls
     * through to the data object. A missing data object or malformed JSON is caught and leaves
     * node or port empty, which becomes Network error. For example, a reply with status OK and
     * data holding node n1 and numeric port 443 yields SUCCESS with port "443", since getString
     * coerces the number.
     */
    private Result parseResponse(String response) {
        String node = "";
        String port = "";

        try {
            JSONObject mainJson = new JSONObject(response);

            String status = "";
            if (mainJson.has("status")) {
                status = mainJson.getString("status");
            }

            if (status.equals("FAIL")) {
                return new ConfigRequest.Result("FAIL", "", "", 0, "");
            }

            JSONObject jsonData = mainJson.getJSONObject("data");

            if (jsonData.has("node")) {
                node = jsonData.getString("node");
            }

            if (jsonData.has("port")) {
                port = jsonData.getString("port");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FileLogger.log("BagentConfigRequest", e.getMessage());
        }

        if (node.isEmpty() || port.isEmpty()) {
            return new ConfigRequest.Result("Network error", "", "", 0, "");
        }

        return new ConfigRequest.Result("SUCCESS", node, port, 0, "");
    }

    @Override
    protected Result doInBackground(String... params) {
        String paramsStr = buildBody(params[0], params[2]);
        if (paramsStr.isEmpty()) {
            return new ConfigRequest.Result("Network error", "", "", 0, "");
        }

        String response = post(params[1], paramsStr);
        if (response.isEmpty()) {
            return new ConfigRequest.Result("Network error", "", "", 0, "");
        }

        return parseResponse(response);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        listener.onConfigResult(result);
    }

    public interface ConfigListener {
        void onConfigResult(ConfigRequest.Result result);
    }

    /**
     * As a non-static inner class, a Result needs an enclosing ConfigRequest. That holds here
     * because every construction happens inside instance methods.
     */
    public final class Result {
        private final String status;
        private final String message;
        private final String node;
        private final String port;

        public Result(String status, String node, String port, int expires, String message) {
            this.status = status;
            this.node = node;
            this.port = port;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public String getNode() {
            return node;
        }

        public String getPort() {
            return port;
        }

        public String getStatus() {
            return status;
        }
    }
}
