package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Intercom SDK's push client, whose real library needs some forty others and an
 * Intercom workspace. It claims a push whose data has "receiver" set to "intercom_sdk", and keeps
 * and logs the pushes and tokens that it is handed.
 */
public class IntercomPushClient {
    public static final List<Map<String, String>> handledPushes = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> sentTokens = Collections.synchronizedList(new ArrayList<>());

    public boolean isIntercomPush(Map<String, String> data) {
        return "intercom_sdk".equals(data.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> data) {
        handledPushes.add(data);
        Log.i("Intercom", "Push handled: " + data);
    }

    public void sendTokenToIntercom(Application application, String token) {
        sentTokens.add(token);
        Log.i("Intercom", "Token sent: " + token);
    }
}
