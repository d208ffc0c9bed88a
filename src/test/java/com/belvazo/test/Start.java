/*
 * Builds MainActivity through its whole start-up under Robolectric and prints the toolbar title,
 * the URL the WebView was asked to load, whether the drawer is open, and the message of the
 * showing dialog; it asserts nothing.
 */
package com.belvazo.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app in its host, Robolectric, and prints what the screen shows. Run by the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("WebView URL:   " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Drawer open:   " + ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // getLatestDialog gives null when no dialog was made and may give one already dismissed,
        // so both print "none".
        System.out.println("Dialog:        " + (dialog == null || !dialog.isShowing() ? "none"
                : ((TextView) dialog.findViewById(R.id.message)).getText()));
    }
}
