/*
 * Drives the app end to end in one Robolectric run and prints each outcome to standard output
 * instead of asserting it. AppHost.start must come before the activity is built, since it installs
 * the AndroidKeyStore provider that sign-in's MasterKey and encrypted preferences use.
 */
package com.ralvotra.horizonwebref.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.ServerStandIn;

/**
 * Starts the app under Robolectric as its host (not a test; see the README): signs in through the
 * main screen, opens and closes the drawer, hands the service a token and each push of a file, and
 * prints what the app did. Inputs: the system properties username, password, token and pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost.start();
        HorizonWebRef_Free_MobileActivity main = Robolectric.setupActivity(HorizonWebRef_Free_MobileActivity.class);
        AppHost.signIn(main, System.getProperty("username", ""), System.getProperty("password", ""));
        System.out.println("Sign-in: " + ShadowToast.getTextOfLatestToast());
        FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) main.findViewById(R.id.main_panel).getLayoutParams();
        for (String state : new String[] {"open", "closed"}) {
            main.findViewById(R.id.menu_button).performClick();
            // Idling 500 ms lets the slide animation finish, so the printed margin is the final
            // one. The first pass opens the drawer and the second closes it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Drawer " + state + ": main panel's left margin " + panel.leftMargin);
        }
        ListView drawer = main.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each row view is built fresh with no convertView. The header has no view with id
            // title, so findViewById gives null and it prints as (header).
            TextView title = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.title);
            System.out.println("Drawer row " + i + ": " + (title == null ? "(header)" : title.getText()));
        }

        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onNewToken(System.getProperty("token", ""));
        // Settling waits for any AsyncTask threads that onNewToken started and runs their
        // main-thread results before the pushes begin.
        AppHost.settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("pushes")))) {
            // Each non-blank line is one push, turned into a map by ServerStandIn.decodeForm.
            // AppHost.push rethrows anything the service's worker thread throws, which stops the
            // run.
            if (!line.isBlank()) AppHost.push(service, ServerStandIn.decodeForm(line));
        }

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A posted channel id with no created channel makes getNotificationChannel return
            // null, so this line would throw.
            System.out.println("Notification " + posted.getId() + " channel=" + n.getChannelId()
                    + " (" + notifications.getNotificationChannel(n.getChannelId()).getName() + ") title="
                    + n.extras.getString(Notification.EXTRA_TITLE) + " text=" + n.extras.getString(Notification.EXTRA_TEXT)
                    + " number=" + n.number + " defaults=" + n.defaults);
        }
        System.out.println("Server posts: " + ServerStandIn.posts);
    }
}
