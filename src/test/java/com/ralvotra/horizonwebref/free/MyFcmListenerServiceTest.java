/*
 * Checks how the service turns Firebase pushes into notifications, server posts and Intercom
 * hand-offs. setUp clears ServerStandIn.posts and IntercomPushClient.handledPushes, which are
 * static and outlive a test, then builds the service. Tests that expect a notification sign in
 * first, because a push before sign-in posts nothing. AppHost.push settles background tasks, so
 * posts and notifications can be checked right after it.
 */
package com.ralvotra.horizonwebref.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import io.intercom.android.sdk.push.IntercomPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import standin.AndroidKeyStoreStandIn;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {
    private MyFcmListenerService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        ServerStandIn.posts.clear();
        IntercomPushClient.handledPushes.clear();
        service = Robolectric.setupService(MyFcmListenerService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void signIn() {
        AppHost.signIn(Robolectric.setupActivity(HorizonWebRef_Free_MobileActivity.class), "ref", "secret");
    }

    private void push(String... keyValues) throws InterruptedException {
        Map<String, String> push = new HashMap<>();
        push.put("from", "sender");
        // Arguments alternate key and value, and from=sender is added to every push.
        for (int i = 0; i < keyValues.length; i += 2) push.put(keyValues[i], keyValues[i + 1]);
        AppHost.push(service, push);
    }

    /**
     * Returns the active notification with this id, or null. The tests look notifications up by
     * their message type.
     */
    private Notification posted(int id) {
        for (StatusBarNotification n : shadowOf(notifications).getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    private void quietHours(String earliest, String latest) {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("earliestSoundPref", earliest).putString("latestSoundPref", latest).commit();
    }

    @Test
    public void pushBecomesNotification() throws Exception {
        signIn();
        push("messageType", "10002", "title", "Game", "message", "Saturday 10:00", "badge", "3", "sound", "default");

        Notification n = posted(10002);
        assertEquals("10002", n.getChannelId());
        assertEquals("Upcoming Assignments", notifications.getNotificationChannel("10002").getName());
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saturday 10:00", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
    }

    @Test
    public void actionPushAnswersServer() throws Exception {
        push("messageType", "1", "title", "", "message", "accepted");
        push("messageType", "2", "title", "", "message", "declined");

        // Only the type 1 push leads to a post, and it needs no sign-in. The post carries action
        // 1, the push's message and app version 1.0.
        assertEquals(1, ServerStandIn.posts.size());
        Map<String, String> post = ServerStandIn.posts.get(0);
        assertEquals("1", post.get("action"));
        assertEquals("accepted", post.get("message"));
        assertEquals("1.0", post.get("appVersion"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void intercomPushIsForwarded() throws Exception {
        signIn();
        push("receiver", "intercom_sdk", "messageType", "10002", "title", "Intercom", "message", "Hi");

        // A push whose receiver is intercom_sdk goes to the Intercom client whole and gives no
        // notification, even for a type that otherwise notifies.
        assertEquals("Hi", IntercomPushClient.handledPushes.get(0).get("message"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        service.onNewToken("token-1");
        AppHost.settle();

        SharedPreferences prefs = ReflectionHelpers.getField(service, "prefs");
        assertEquals("token-1", prefs.getString("registration_id_enc", ""));
        // The raw view of MyEncryptedPrefsFile must not show token-1 in clear text.
        assertFalse(service.getSharedPreferences("MyEncryptedPrefsFile", Context.MODE_PRIVATE).getAll().toString().contains("token-1"));
        assertTrue(IntercomPushClient.sentTokens.contains("token-1"));
        Map<String, String> post = ServerStandIn.posts.get(0);
        assertEquals("99", post.get("action"));
        assertEquals("token-1", post.get("gcmId"));
        // appStats holds the version name followed directly by the SDK number. For example, "1.0"
        // and 33 give "1.033".
        assertEquals("1.0" + MyFcmListenerService.sdkVersion, prefs.getString("appStats", ""));
    }

    @Test
    public void caughtErrorIsReported() throws Exception {
        signIn();
        // "8 o'clock" cannot be parsed as a time, so the push fails with a ParseException and
        // posts nothing. An action 98 report is sent instead.
        quietHours("8 o'clock", "Never");
        push("messageType", "10002", "title", "Game", "message", "Saturday");

        assertNull(posted(10002));
        Map<String, String> report = ServerStandIn.posts.get(0);
        assertEquals("98", report.get("action"));
        assertTrue(report.get("exception").contains("ParseException"));
        assertEquals("1.0", report.get("appVersion"));
        assertEquals(Integer.toString(MyFcmListenerService.sdkVersion), report.get("sdkVersion"));
    }

    @Test
    public void channelIsNamedByType() throws Exception {
        signIn();
        push("messageType", "10004", "title", "Request", "message", "m");
        push("messageType", "10003", "title", "Today", "message", "m");
        push("messageType", "10007", "title", "Practice", "message", "m");
        push("messageType", "10008", "title", "", "message", "m");

        assertEquals("TBA Requests", notifications.getNotificationChannel("10004").getName());
        assertEquals("Assignment Today", notifications.getNotificationChannel("10003").getName());
        assertEquals("Practice", notifications.getNotificationChannel("10007").getName());
        assertEquals("Other System Reminders", notifications.getNotificationChannel("10008").getName());
    }

    @Test
    public void badgeIsShownOnlyWhenPositive() throws Exception {
        signIn();
        push("messageType", "10002", "title", "t", "message", "m", "badge", "0");

        assertEquals(0, posted(10002).number);
        assertNull(posted(10002).extras.getString(Notification.EXTRA_INFO_TEXT));
    }

    @Test
    public void soundNeedsHighTypeSoundAndOpenHours() throws Exception {
        signIn();
        push("messageType", "500", "title", "t", "message", "m", "sound", "default");
        push("messageType", "10001", "title", "t", "message", "m");
        quietHours("00:00:00", "23:59:59");
        push("messageType", "10002", "title", "t", "message", "m", "sound", "default");
        quietHours("23:59:59", "Never");
        push("messageType", "10003", "title", "t", "message", "m", "sound", "default");
        quietHours("Never", "00:00:00");
        push("messageType", "10004", "title", "t", "message", "m", "sound", "default");

        // Type 500 stays silent despite sound=default, and 10001 has no sound key. Type 10002
        // falls in the window 00:00:00–23:59:59 and gets defaults. The windows 23:59:59–Never and
        // Never–00:00:00 leave 10003 and 10004 silent.
        assertEquals(0, posted(500).defaults);
        assertEquals(0, posted(10001).defaults);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted(10002).defaults);
        assertEquals(0, posted(10003).defaults);
        assertEquals(0, posted(10004).defaults);
    }

    @Test
    public void emptyMessageCancels() throws Exception {
        signIn();
        push("messageType", "10002", "title", "t", "message", "m");
        // An empty message for a type already shown cancels that notification rather than posting
        // a blank one.
        push("messageType", "10002", "title", "t", "message", "");

        assertNull(posted(10002));
    }

    @Test
    public void nothingIsPostedWithoutCredentialsOrType() throws Exception {
        push("messageType", "10002", "title", "t", "message", "m");
        signIn();
        push("messageType", "abc", "title", "t", "message", "m");
        push("messageType", "0", "title", "t", "message", "m");
        push("title", "t", "message", "m");
        push();

        // The first push fails only for lack of credentials. After sign-in, a non-numeric type,
        // type 0, a missing type and an empty push each post and send nothing.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ServerStandIn.posts.isEmpty());
    }

    @Test
    public void actionPushWithoutNetworkIsReported() throws Exception {
        ProxySelector network = ProxySelector.getDefault();
        // Routing connections through this proxy makes the action post fail, as the toast check
        // shows. The finally restores the previous selector for later tests.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            push("messageType", "1", "title", "", "message", "accepted");
        } finally {
            ProxySelector.setDefault(network);
        }

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error sending data: "));
    }

    @Test
    public void keyStoreErrorIsReported() throws Exception {
        // With the provider gone, key store access throws a KeyStoreException. The token is still
        // posted with action 99, and the failure is reported with action 98. The finally
        // reinstalls the provider, since install only adds one when none is named AndroidKeyStore.
        Security.removeProvider("AndroidKeyStore");
        try {
            push("messageType", "10002", "title", "t", "message", "m");
            service.onNewToken("token-2");
            AppHost.settle();
        } finally {
            AndroidKeyStoreStandIn.install();
        }

        assertEquals(0, shadowOf(notifications).size());
        assertEquals("token-2", ServerStandIn.posts.stream().filter(p -> p.get("action").equals("99")).findFirst().get().get("gcmId"));
        assertTrue(ServerStandIn.posts.stream().anyMatch(p -> p.get("action").equals("98") && p.get("exception").contains("KeyStoreException")));
    }

    @Test
    public void tokenWithoutOkStoresNoStats() throws Exception {
        // An empty token gives no server post, and appStats stays unwritten.
        service.onNewToken("");
        AppHost.settle();

        SharedPreferences prefs = ReflectionHelpers.getField(service, "prefs");
        assertTrue(ServerStandIn.posts.isEmpty());
        assertFalse(prefs.contains("appStats"));
    }
}
