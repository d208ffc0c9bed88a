package com.belvazo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() {
        MainActivity.backClosesDrawer = true;
        MainActivity.exiting = false;
        MainActivity.server = "www.lumora-in.example";
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        idle(0);
    }

    Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    String loadedUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    Menu navMenu() {
        return ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    static String page(int id) {
        return "file:///android_asset/www/load.html?id=" + id + "&v=2&bug=false&server=www.lumora-in.example";
    }

    // Job 1
    @Test
    public void launchShowsWhatsNewAndAsksForStoragePermission() {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("Whats New?", activity.getSupportActionBar().getTitle());
        assertEquals("Whats New?", toolbar().getTitle());
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        assertTrue(navMenu().getItem(0).isChecked());
        assertEquals("Whats New?", navMenu().getItem(0).getTitle());
        assertEquals(page(1), loadedUrl());
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals("IAS eBooks A/v2", webView.getSettings().getUserAgentString());
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());

        assertTrue(dialogText(android.R.id.message).startsWith("We need your Permission"));
        click(android.R.id.button2);
        assertEquals("http://www.lumora.example/app/privacy-policy?ref=com.lumora.test", started().getDataString());
        assertTrue(dialog().isShowing());
        click(android.R.id.button1);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void launchWithStoragePermissionAsksNothing() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertNull(dialog());
    }
}
