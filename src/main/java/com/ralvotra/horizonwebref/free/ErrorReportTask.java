/*
 * Sends a diagnostic report for one exception on an AsyncTask worker. doInBackground builds a
 * form-encoded body from the stack trace, the two versions given to the constructor and the
 * device's build fields, then posts it over HTTPS. The response text goes to onPostExecute on the
 * main thread, which logs it. Any failure while building or sending is caught, logged, and gives
 * an empty result.
 */
package com.ralvotra.horizonwebref.free;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a report of a caught exception to the server with action 98, the same way the service
 * posts, and logs the answer. A report that cannot be sent is only logged.
 */
class ErrorReportTask extends AsyncTask<Exception, Void, String> {
    private final String versionName;
    private final int sdkVersion;

    /**
     * The context is accepted but not kept; only the two version values are stored for the report.
     */
    ErrorReportTask(Context context, String versionName, int sdkVersion) {
        this.versionName = versionName;
        this.sdkVersion = sdkVersion;
    }

    @Override
    protected String doInBackground(Exception... exceptions) {
        try {
            // Only exceptions[0] is reported. An execute call with no arguments throws inside the
            // try, and is logged as an unsent report.
            String[] params = {
                    "action", "98",
                    "exception", Log.getStackTraceString(exceptions[0]),
                    "appVersion", versionName,
                    "sdkVersion", Integer.toString(sdkVersion),
                    "androidVersion", android.os.Build.VERSION.RELEASE,
                    "deviceBrand", android.os.Build.BRAND,
                    "deviceManufacturer", android.os.Build.MANUFACTURER,
                    "deviceModel", android.os.Build.MODEL};
            StringBuilder body = new StringBuilder();
            // The array holds key, value pairs in order, so its length must stay even. The first
            // pair gives "action=98", and each later pair adds "&key=value", with both sides
            // URL-encoded.
            for (int i = 0; i < params.length; i += 2) {
                if (i > 0) body.append("&");
                body.append(URLEncoder.encode(params[i], "UTF-8")).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }

            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://api.service.example/androidResponse").openConnection();
            conn.setReadTimeout(10000); /* milliseconds */
            conn.setConnectTimeout(35000); /* milliseconds */
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            StringBuilder rawResponse = new StringBuilder();
            // Any status other than 200 leaves the response empty, so onPostExecute logs an empty
            // answer rather than an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    rawResponse.append(line);
                }
                br.close();
            }
            conn.disconnect();
            return rawResponse.toString();
        } catch (Exception e) {
            Log.e("HWR", "Error report not sent: " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("HWR", "Error report response = " + result);
    }
}
