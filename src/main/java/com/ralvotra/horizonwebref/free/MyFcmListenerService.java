/*
 * Receives Firebase pushes and gives any the Intercom client recognises to that client. It parses
 * every other push in handleMessage. Small message types go to sendAction, which POSTs device
 * details and the message text to a server. Larger types become system notifications that are
 * shown only when stored credentials exist, and stay silent inside a quiet-hours window. A new
 * token goes to Intercom, is saved in encrypted preferences and is reported with device stats by
 * StatsTask, which saves the version pair when the reply is "OK". The static versionName is
 * refreshed from package info before each push or token is handled, and later reports read it.
 */
package com.ralvotra.horizonwebref.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Decides whether a push belongs to Intercom and handles those pushes and token updates.
     */
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    /**
     * Opened lazily by setupPrefs and stays null until opening succeeds, so each reader checks for
     * null first.
     */
    private SharedPreferences prefs;

    /**
     * Static, so every instance and every error report sees the last value stored. It starts empty
     * until onMessageReceived, sendAction or onNewToken reads it from the package manager.
     */
    public static String versionName = "";
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Set by onNewToken just before sendStats. StatsTask skips its request while the field is
     * still empty.
     */
    public String gcmToken = "";
    public String senderId = "YOUR_SENDER_ID";

    /**
     * Builds a form-encoded body. For example, pairs ("action","1") and ("message","a b") become
     * "action=1&message=a+b", because URLEncoder turns a space into "+". An empty list gives an
     * empty string.
     */
    private String encodeParams(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> param : params) {
            if (first) first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(param.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(param.second, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Logs the message and hands the exception to a new ErrorReportTask along with the current
     * versionName and SDK level.
     */
    private void reportException(Exception e) {
        Log.w("HWR", "An error occurred: " + e.getMessage());
        new ErrorReportTask(MyFcmListenerService.this, versionName, sdkVersion).execute(e);
    }

    /**
     * Opens the encrypted preferences once and reuses them on later calls. If creation throws,
     * prefs stays null, a toast is shown on the main thread and a report is queued, and the next
     * call tries again.
     */
    private void setupPrefs() {
        if (prefs == null) {
            Log.d("HWR", "setupPreferences on FCM Listender");
            try {
                // The same file name and key alias are used on every call, so values written in
                // one process are read back in later ones.
                prefs = EncryptedSharedPreferences.create(
                        MyFcmListenerService.this,
                        "MyEncryptedPrefsFile",
                        new MasterKey.Builder(MyFcmListenerService.this, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show());
                new ErrorReportTask(MyFcmListenerService.this, versionName, sdkVersion).execute(e);
            } catch (IOException e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show());
                new ErrorReportTask(MyFcmListenerService.this, versionName, sdkVersion).execute(e);
            }
        }
    }

    /**
     * The payload needs "messageType", "message" and "title", while "badge" and "sound" are
     * optional. A missing type, a type of 0 or a non-numeric type is ignored, and a type below 100
     * is passed to sendAction. A type of 100 or more becomes a notification, but only while both
     * stored credentials are non-empty.
     */
    protected void handleMessage(String from, Map json) {
        Log.i("HWR", "Incoming FCM...");
        Log.i("HWR", "Message from: " + from);
        Log.i("HWR", "Message Map: " + json.toString());

        // An empty map, or one with no "messageType", is logged and skipped.
        Log.i("HWR", "FCM message type = " + json.get("messageType"));

        if (!json.isEmpty() && json.get("messageType") != null) {
            Log.i("HWR", "Bundle = " + json);
            // Both keys are required once "messageType" is present. A missing "message" or "title"
            // makes requireNonNull throw out of this method uncaught.
            String message = Objects.requireNonNull(json.get("message")).toString();
            String title = Objects.requireNonNull(json.get("title")).toString();
            int messageType = 0;
            try {
                messageType = Integer.parseInt(Objects.requireNonNull(json.get("messageType")).toString());
            } catch (NumberFormatException ignore) {
            }
            if (messageType == 0) return;

            Log.i("HWR", "Message=" + message + ", Title=" + title + ", MessageType=" + messageType);

            int badgeCount = 0;
            if (json.get("badge") != null) {
                // Not wrapped in a try, so a non-numeric "badge" throws NumberFormatException out
                // of this method.
                badgeCount = Integer.parseInt(Objects.requireNonNull(json.get("badge")).toString());
            }

            String alert = "";
            if (json.get("sound") != null) {
                alert = Objects.requireNonNull(json.get("sound")).toString();
            }

            // Opening the preferences can fail. The null checks below then treat the user as
            // signed out, so types of 100 or more post nothing.
            setupPrefs();

            // Preferences that could not be opened count as not signed in.
            String storedUsername = prefs == null ? "" : prefs.getString("username", "");
            String storedPassword = prefs == null ? "" : prefs.getString("password", "");
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // For example, type 1 leads to the server POST in sendAction. Other types below 100
            // only refresh versionName there.
            if (messageType < 100) {
                sendAction(messageType, message);
            } else {
                if (!storedUsername.equals("") && !storedPassword.equals("")) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // An empty message removes the notification posted under the same id. For
                    // example, type 10002 with message "" cancels the 10002 notification shown
                    // earlier.
                    if ((message.equals("")) || (message.length() <= 0)) {
                        try {
                            notificationManager.cancel(messageType);
                        } catch (Exception e) {
                            reportException(e);
                        }
                    } else {
                        try {
                            // Each stored time is added to today's date and parsed with the
                            // pattern below, so it has to match "HH:mm:ss". Text that does not
                            // match throws ParseException, which the catch at the end reports, and
                            // no notification is posted. The month is one more than Calendar.MONTH
                            // because that field counts from zero.
                            String earliestTime = defaultPrefs.getString("earliestSoundPref", "Never");
                            String latestTime = defaultPrefs.getString("latestSoundPref", "Never");
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar now = Calendar.getInstance();
                            Calendar tempDate = Calendar.getInstance();
                            boolean doNotSound = false;
                            if (!earliestTime.equals("Never")) {
                                Date earliest = Objects.requireNonNull(dateFormat.parse(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE) + " " + earliestTime));
                                tempDate.setTime(earliest);
                                // For example, with "07:00:00" and "22:00:00", a push at 06:30 is
                                // before the earliest time and one at 23:00 is after the latest
                                // time, so both are silent. A push at 12:00 may sound.
                                if (now.getTime().before(tempDate.getTime()))
                                    doNotSound = true;
                            }
                            if (!latestTime.equals("Never")) {
                                Date latest = Objects.requireNonNull(dateFormat.parse(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE) + " " + latestTime));
                                tempDate.setTime(latest);
                                if (now.getTime().after(tempDate.getTime()))
                                    doNotSound = true;
                            }

                            // Types 100 to 9999 are always silent, so only types of 10000 or more
                            // with a non-empty "sound" value get sound and vibration.
                            if (messageType < 10000) {
                                doNotSound = true;
                            }

                            int defaultSoundValue;
                            // Only whether "sound" is empty matters; its text is not used
                            // otherwise.
                            if ((!alert.equals("")) && (!doNotSound)) {
                                defaultSoundValue = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                            } else {
                                defaultSoundValue = 0;
                            }

                            Log.i("HWR", "Starting notifiction build...");

                            // Tapping the notification opens the main activity. Request code 0 and
                            // FLAG_IMMUTABLE are used for every type.
                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, HorizonWebRef_Free_MobileActivity.class), PendingIntent.FLAG_IMMUTABLE);

                            Notification.Builder mBuilder =
                                    new Notification.Builder(this);
                            mBuilder.setContentTitle(title);
                            mBuilder.setSmallIcon(R.drawable.ic_stat_whistle);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_horizon_whistle));
                            mBuilder.setColor(Color.BLACK);
                            mBuilder.setAutoCancel(true);
                            mBuilder.setTicker(title + "\n" + message);
                            mBuilder.setWhen(System.currentTimeMillis());
                            mBuilder.setContentText(message);
                            mBuilder.setContentIntent(contentIntent);
                            // A badge of 0 or less adds no count to the notification.
                            if (badgeCount > 0) {
                                mBuilder.setContentInfo(Integer.toString(badgeCount));
                                mBuilder.setNumber(badgeCount);
                            }
                            if (defaultSoundValue != 0) mBuilder.setDefaults(defaultSoundValue);

                            // The style wraps mBuilder, so the notification is built through the
                            // style and the expanded view shows the whole message.
                            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(mBuilder);
                            bigTextStyle.bigText(message);

                            // On Android O and later a notification needs a channel. The channel
                            // id is the message type as text, so each type gets its own channel.
                            // Creating a channel whose id already exists updates its name and adds
                            // nothing new.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String channelId;
                                String channelName;
                                if (messageType == 10004) {
                                    channelId = Integer.toString(messageType);
                                    channelName = "TBA Requests";
                                } else if (messageType == 10002) {
                                    channelId = Integer.toString(messageType);
                                    channelName = "Upcoming Assignments";
                                } else if (messageType == 10003) {
                                    channelId = Integer.toString(messageType);
                                    channelName = "Assignment Today";

                                } else {
                                    // For example, type 10007 with title "Weekly summary" gets
                                    // channel "10007" named after that title. An empty title falls
                                    // back to a fixed name.
                                    channelId = Integer.toString(messageType);
                                    if (title.equalsIgnoreCase("")) {
                                        channelName = "Other System Reminders";
                                    } else {
                                        channelName = title;
                                    }
                                }
                                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(notificationChannel);
                                mBuilder.setChannelId(channelId);
                            }

                            // Built after the channel is set so the notification carries it
                            Notification mNotification = bigTextStyle.build();

                            // The message type doubles as the notification id. A later message of
                            // the same type replaces this one, and an empty message of that type
                            // cancels it.
                            notificationManager.notify(messageType, mNotification);
                        } catch (Exception e) {
                            reportException(e);
                        }
                    }
                }
            }
        } else
            Log.d("HWR", "Extras empty.");
        Log.i("HWR", "Done with notification!");
    }

    /**
     * Refreshes versionName and then acts only on action 1. Every other value returns without any
     * network call. The request runs on the calling thread.
     */
    public void sendAction(int action, String message) {

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_LONG).show();
            new ErrorReportTask(this, versionName, sdkVersion).execute(e);
        }
        if (action == 1) {
            try {
                // The app version sent here comes from the main activity's static field, not from
                // versionName refreshed above.
                String appVer = HorizonWebRef_Free_MobileActivity.appVersion;
                int sdkVer = HorizonWebRef_Free_MobileActivity.sdkVersion;
                String androidOsVer = android.os.Build.VERSION.RELEASE;
                String deviceModel = android.os.Build.MODEL;
                String deviceBrand = android.os.Build.BRAND;
                String deviceManufacturer = android.os.Build.MANUFACTURER;

                URL url = new URL("https://api.service.example/androidResponse");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Waits 10 seconds for reads and 35 seconds to connect, and either timeout is
                // caught below as an exception.
                conn.setReadTimeout(10000); /* milliseconds */
                conn.setConnectTimeout(35000); /* milliseconds */
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("action", Integer.toString(action)));
                params.add(new Pair<>("message", message));
                params.add(new Pair<>("appVersion", appVer));
                params.add(new Pair<>("sdkVersion", Integer.toString(sdkVer)));
                params.add(new Pair<>("androidVersion", androidOsVer));
                params.add(new Pair<>("deviceBrand", deviceBrand));
                params.add(new Pair<>("deviceManufacturer", deviceManufacturer));
                params.add(new Pair<>("deviceModel", deviceModel));

                // The encoded form fields are written as the POST body before the response code is
                // read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int response = conn.getResponseCode();

                StringBuilder rawResponse = new StringBuilder();

                // Only a 200 reply has its body read. For any other code the body stays empty, and
                // the code is only logged.
                if (response == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        rawResponse.append(line);
                    }
                    br.close();
                }
                conn.disconnect();

                Log.d("HWR", "Raw response = " + rawResponse);

            } catch (Exception e) {
                // Pushes arrive on a worker thread without a Looper, so the toast is shown on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Error sending data: " + e.getMessage(), Toast.LENGTH_LONG).show());
                new ErrorReportTask(this, versionName, sdkVersion).execute(e);
            }
        }
    }

    /**
     * AsyncTask runs doInBackground off the main thread and onPostExecute on the main thread. The
     * background step posts action "99" with the token and device details, and returns the
     * server's reply, an abort text or "" on error.
     */
    class StatsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            HttpsURLConnection conn;
            try {
                String androidOsVer = android.os.Build.VERSION.RELEASE;
                String deviceModel = android.os.Build.MODEL;
                String deviceBrand = android.os.Build.BRAND;
                String deviceManufacturer = android.os.Build.MANUFACTURER;

                // Without a token no request is made, and the returned text is then logged as a
                // bad response.
                if (!gcmToken.equals("")) {
                    URL url = new URL("https://api.service.example/androidResponse");
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(10000); /* milliseconds */
                    // Connecting may take up to 45 seconds here, compared with 35 in sendAction.
                    conn.setConnectTimeout(45000); /* milliseconds */
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("action", "99"));
                    params.add(new Pair<>("gcmId", gcmToken));
                    params.add(new Pair<>("appVersion", versionName));
                    params.add(new Pair<>("sdkVersion", Integer.toString(sdkVersion)));
                    params.add(new Pair<>("androidVersion", androidOsVer));
                    params.add(new Pair<>("deviceBrand", deviceBrand));
                    params.add(new Pair<>("deviceManufacturer", deviceManufacturer));
                    params.add(new Pair<>("deviceModel", deviceModel));

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(encodeParams(params));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();

                    int response = conn.getResponseCode();

                    StringBuilder rawResponse = new StringBuilder();

                    if (response == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            rawResponse.append(line);
                        }
                        br.close();
                    }
                    conn.disconnect();

                    // Lines are joined with no separators, so a one-line "OK" reply compares equal
                    // in onPostExecute.
                    return (rawResponse.toString());
                } else return ("No gcmId.  Aborting HTTP Post");
            } catch (Exception e) {
                // Returning "" sends onPostExecute to its error log branch.
                reportException(e);
                return ("");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // For example, versionName "x" with SDK 33 is stored as "x33" under "appStats".
            if (result.equals("OK")) {
                setupPrefs();
                if (prefs == null) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appStats", (versionName + sdkVersion));
                editor.apply();
            } else {
                Log.e("HWR", "Bad stats response [FCML]: " + result);
            }
        }
    }

    /**
     * Starts StatsTask, which reads gcmToken and versionName when it runs.
     */
    public void sendStats() {
        new StatsTask().execute();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d("HWR", "Incoming RemoteMessage...");
        Map<String, String> data = remoteMessage.getData();
        Log.d("HWR", "RemoteMessage data...");
        Log.d("HWR", data.toString());
        if (intercomClient.isIntercomPush(data)) {
            // This push was sent from Intercom, so we forward it to them.
            intercomClient.handlePush(getApplication(), data);
        } else {
            // This message was sent by your service, so handle it accordingly.
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e, Toast.LENGTH_LONG).show();
            }
            // The data map holds only strings, so each toString call in handleMessage returns the
            // sent value.
            handleMessage(remoteMessage.getFrom(),data);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i("HWR","New token: " + token);

        intercomClient.sendTokenToIntercom(getApplication(), token);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_LONG).show();
            reportException(e);
        }
        setupPrefs();
        // Stores the token in the encrypted preferences, unless setupPrefs could not open them
        // (it has reported that); the token is still registered.
        if (prefs != null) prefs.edit().putString("registration_id_enc", token).apply();
        gcmToken = token;
        sendStats();
    }
}
