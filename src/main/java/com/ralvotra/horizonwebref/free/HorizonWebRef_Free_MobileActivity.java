package com.ralvotra.horizonwebref.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: a slide-out drawer behind the main panel, which holds the sign-in form. The drawer's
 * settings row opens the quiet-hours settings.
 */
public class HorizonWebRef_Free_MobileActivity extends Activity {

    /**
     * Read by the service when it posts an action. It is "" until the first screen reads the
     * package info.
     */
    public static String appVersion = "";
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    private ListView drawer;
    private LinearLayout mainPanel;
    private boolean drawerOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            new ErrorReportTask(this, appVersion, sdkVersion).execute(e);
        }

        ArrayList<HashMap<String, String>> navDrawerItems = new ArrayList<>();
        HashMap<String, String> header = new HashMap<>();
        header.put("itemType", "header");
        navDrawerItems.add(header);
        HashMap<String, String> settings = new HashMap<>();
        settings.put("itemType", "row");
        settings.put("title", getString(R.string.settings));
        settings.put("image", "nav-settings.png");
        navDrawerItems.add(settings);

        drawer = findViewById(R.id.drawer);
        drawer.setAdapter(new ListAdapter(this, navDrawerItems, getApplicationContext(), 2));
        drawer.setOnItemClickListener((parent, view, position, id) -> {
            if (navDrawerItems.get(position) == settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            }
        });

        mainPanel = findViewById(R.id.main_panel);
        findViewById(R.id.menu_button).setOnClickListener(v -> toggleDrawer());
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
    }

    /**
     * Slides the main panel right by the drawer's width to show the drawer, or back to cover it.
     */
    private void toggleDrawer() {
        int width = drawer.getWidth();
        if (drawerOpen) {
            mainPanel.startAnimation(new ResetMarginAnimation(mainPanel, 0,
                    Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0));
        } else {
            new SlideAnimation(this, mainPanel, width,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, width,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        }
        drawerOpen = !drawerOpen;
    }

    /**
     * Stores both credentials in the encrypted preferences, opened as the service opens them, so
     * that the service posts notifications. An empty field is refused.
     */
    private void signIn() {
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fill_both, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            EncryptedSharedPreferences.create(this, "MyEncryptedPrefsFile",
                    new MasterKey.Builder(this, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                    .edit().putString("username", username).putString("password", password).apply();
            Toast.makeText(this, R.string.signed_in, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            new ErrorReportTask(this, appVersion, sdkVersion).execute(e);
        }
    }
}
