/*
 * Checks the main screen under Robolectric: the drawer rows and their slide, that sign-in is what
 * lets a later push become a notification, that an empty field is refused, that quiet hours land
 * in the default preferences, and how ListAdapter picks and recycles row views. setUp runs
 * AppHost.start before building the activity, so the key store provider exists before any sign-in.
 */
package com.ralvotra.horizonwebref.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HorizonWebRef_Free_MobileActivityTest {
    private HorizonWebRef_Free_MobileActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        activity = Robolectric.setupActivity(HorizonWebRef_Free_MobileActivity.class);
    }

    /**
     * Builds a new service, hands it a type 10003 push and counts the active notifications. The
     * count shows whether sign-in stored credentials: it is 1 after a good sign-in and 0 after a
     * refused one.
     */
    private int notificationsAfterPush() throws InterruptedException {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        AppHost.push(service, Map.of("from", "sender", "messageType", "10003", "title", "Game", "message", "Today"));
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void drawerListsRowsAndSlides() {
        ListView drawer = activity.findViewById(R.id.drawer);
        // There are two items: the header and the settings row, as onCreate builds them.
        assertEquals(2, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Settings", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The image name nav-settings.png must resolve to the drawable navsettings. The shadow
        // records that drawable as the resource it came from.
        assertEquals(R.drawable.navsettings, shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());

        FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) activity.findViewById(R.id.main_panel).getLayoutParams();
        activity.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The width must be positive. Otherwise a zero margin would equal it even if the panel
        // never slid.
        assertTrue(drawer.getWidth() > 0);
        assertEquals(drawer.getWidth(), panel.leftMargin);

        activity.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, panel.leftMargin);
    }

    @Test
    public void signInLetsServiceNotify() throws Exception {
        AppHost.signIn(activity, "ref", "secret");
        assertEquals(1, notificationsAfterPush());
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        AppHost.signIn(activity, "ref", "");
        assertEquals(activity.getString(R.string.fill_both), ShadowToast.getTextOfLatestToast());
        assertEquals(0, notificationsAfterPush());
    }

    @Test
    public void quietHoursAreSavedForService() {
        ListView drawer = activity.findViewById(R.id.drawer);
        // Position 1 is the settings row. The click only records the intent, so the test reads the
        // next started activity from the shadow and builds it by hand.
        drawer.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListPreference earliest = (ListPreference) settings.findPreference("earliestSoundPref");
        ListPreference latest = (ListPreference) settings.findPreference("latestSoundPref");
        assertEquals("Never", latest.getValue());

        earliest.setValue("08:00:00");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("08:00:00", prefs.getString("earliestSoundPref", "Never"));
        // Reading with a null default still gives "Never", so the preference screen has already
        // written latestSoundPref's value into the default preferences.
        assertEquals("Never", prefs.getString("latestSoundPref", null));
    }

    private static HashMap<String, String> item(String type, String title, String image) {
        HashMap<String, String> item = new HashMap<>();
        item.put("itemType", type);
        item.put("title", title);
        item.put("image", image);
        return item;
    }

    @Test
    public void listAdapterRecyclesViewsByType() {
        ArrayList<HashMap<String, String>> items = new ArrayList<>(Arrays.asList(
                item("header", "ignored", null), item("row", "Settings", "nav-settings.png"), item("row", "Help", "nav-help.png")));
        ListAdapter adapter = new ListAdapter(activity, items, activity.getApplicationContext(), 2);
        ListView parent = activity.findViewById(R.id.drawer);
        // View type 0 is the header and type 1 is a row; item 2 is a row, so it gets type 1.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(2));

        View header = adapter.getView(0, null, parent);
        // The header's title stays empty even though its item carries a title.
        assertEquals("", ((TextView) header.findViewById(R.id.nav_header_title)).getText().toString());
        assertSame(header, adapter.getView(0, header, parent));

        View row = adapter.getView(1, null, parent);
        // When a view of the same type is passed back as convertView, the adapter returns that
        // same view. So the adapter must reset the title and image of a reused row.
        assertSame(row, adapter.getView(2, row, parent));
        assertEquals("Help", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // No drawable is named "navhelp", so the recycled row keeps the settings icon.
        assertEquals(R.drawable.navsettings, shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
    }
}
