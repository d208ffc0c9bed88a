/*
 * Drives MainActivity under Robolectric through its jobs: the launch screen and storage prompt,
 * drawer categories, toolbar options, document links, downloads, back handling, permission
 * results, offline pages and interstitial timing. Each test calls launch(), which builds the
 * activity and hooks the snackbar container so the text of every snackbar shown is appended to
 * snackbars. The helpers act through the drawer menu, the toolbar menu, the WebViewClient or the
 * latest dialog, then run the paused main looper with idle() so posted work is done before the
 * asserts. Download tests use a local HttpServer from serve(), whose second half waits on the rest
 * latch so a download can be caught at 50%; stopServer() releases the latch and stops the server
 * after each test.
 */
package com.belvazo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ShadowInterstitialAd replaces InterstitialAd in every test, so each ad request and show is
 * logged under "Interstitial" and read back by lastAdLog().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInterstitialAd.class)
public class MainActivityTest {

    /**
     * %20 is an encoded space, so the file name starts "Indian Polity_" like BOOK; the tests
     * expect this link to map to BOOK + ".pdf" under storage()/Documents.
     */
    static final String LINK = "file:///android_asset/www/polity/Indian%20Polity_1234.pdf";
    static final String BOOK = "Indian Polity_[lumora-IN]";

    MainActivity activity;
    /**
     * Grows in the order snackbars appear and is only emptied by a test that clears it, so
     * snackbars.get(0) is the first one shown after launch.
     */
    final List<String> snackbars = new ArrayList<>();
    /**
     * Holds /book's second half until counted down once, either by a test or by stopServer().
     */
    final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Stays null unless the test called serve().
     */
    HttpServer http;

    @Before
    public void setUp() {
        // These static fields can keep values across tests, so each test starts with back closing
        // the drawer, no exit under way and the host that page() expects.
        MainActivity.backClosesDrawer = true;
        MainActivity.exiting = false;
        MainActivity.server = "www.lumora-in.example";
    }

    MainActivity launch() {
        // setup() runs create, start and resume, so the launch dialog, first page load and ad
        // request have all happened when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The support library's SnackbarManager outlives each test's activity: see endSnackbars().
        endSnackbars();
        // Snackbars made on sBar1 are added as children of this view, so a hierarchy listener sees
        // each one as it is shown.
        ViewGroup coordinator = activity.findViewById(R.id.sBar1);
        coordinator.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Children without a snackbar text view are ignored, so only real snackbars are
                // recorded.
                TextView text = child.findViewById(android.support.design.R.id.snackbar_text);
                if (text != null) {
                    snackbars.add(text.getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return activity;
    }

    /** A short snackbar takes over from any lasting one, so that the next snackbar shows at once. */
    void endSnackbars() {
        // Once called after launch, this empty snackbar is recorded too, so later checks read the
        // newest with snackbar() or search with contains(). The 5000 ms idle outlasts a short
        // snackbar, so none stays current.
        Snackbar.make(activity.findViewById(R.id.sBar1), "", Snackbar.LENGTH_SHORT).show();
        idle(5000);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis, running every task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives background threads up to 200 rounds of 50 ms real sleep plus 50 ms of looper time,
     * about ten seconds, then fails the test if the condition still does not hold.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Dialog dialog() {
        // Null when no dialog was created, and may be one already dismissed, which is why tests
        // check isShowing() separately.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        // Looks the view up in the latest dialog's own layout; fails if no dialog exists or the id
        // is missing.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        // Runs whatever the click posted, such as a dismiss or a started activity.
        idle(0);
    }

    Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Runs the drawer's slide to its end; the host draws no frames that would. */
    void settleDrawer() {
        // After a second of looper time the slide's duration has passed, so the single
        // computeScroll moves the drawer to its end and the last idle runs what that posts.
        idle(1000);
        drawer().computeScroll();
        idle(0);
    }

    String loadedUrl() {
        // Robolectric records each loadUrl without loading anything, so this is the last URL the
        // app asked for.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    Intent started() {
        // Pops the oldest started intent not yet read, or null; each call consumes one, so tests
        // read it once per expected start.
        return shadowOf(activity).getNextStartedActivity();
    }

    Menu navMenu() {
        return ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    void pick(int id) {
        // Invokes the item as a tap would, reaching the NavigationView's selection listener.
        navMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    void option(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    String snackbar() {
        idle(0);
        // Null when no snackbar has been recorded yet.
        return snackbars.isEmpty() ? null : snackbars.get(snackbars.size() - 1);
    }

    static String storage() {
        return Environment.getExternalStorageDirectory() + "/Lumora/IAS Lumorian";
    }

    void clickSnackbarAction() {
        // findViewById returns the first action button in the tree, so this assumes one snackbar
        // with an action is showing.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(0);
    }

    boolean link(String url) {
        WebView webView = activity.findViewById(R.id.webView);
        // Calls the client directly as a tapped link would; true means the app handled the URL and
        // the WebView should not load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle(0);
        return handled;
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    static ShadowPackageManager packages() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Has an activity of the given package answer ACTION_VIEW of the given URL. */
    static void answer(String url, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = packageName + ".View";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // The lookup only finds this entry for an intent with the same action and data, so the URL
        // must match the one the app builds exactly.
        packages().addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    static String page(int id) {
        // The URL the WebView should load for a category number; its server value must match what
        // setUp sets, e.g. page(10) is the history page.
        return "file:///android_asset/www/load.html?id=" + id + "&v=2&bug=false&server=www.lumora-in.example";
    }

    // Job 1
    @Test
    public void launchShowsWhatsNewAndAsksForStoragePermission() {
        launch();
        // Masks the window flags so only the fullscreen bit is tested.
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
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("Starting ad request.")));
        // The shadow logs "requested" on loadAd, so this checks an interstitial was asked for at
        // launch.
        assertEquals("requested", lastAdLog());

        // Without WRITE_EXTERNAL_STORAGE granted, launch shows the app's own permission dialog.
        assertTrue(dialogText(R.id.message).startsWith("We need your Permission"));
        click(R.id.btn_n);
        // The negative button opens the privacy policy page but leaves the dialog showing.
        assertEquals("http://www.lumora.example/app/privacy-policy?ref=com.lumora.test", started().getDataString());
        assertTrue(dialog().isShowing());
        click(R.id.btn_p);
        // The positive button requests the permission with request code 1, the code the
        // permission-result tests pass back.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void launchWithStoragePermissionAsksNothing() {
        // Granted before launch, so the app's check passes and no dialog is ever created.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertNull(dialog());
    }

    // Job 2
    @Test
    public void categoriesOpenTheirPagesAndCloseTheDrawer() {
        launch();
        // Each pair is a drawer item id and the number page() should carry when it is picked.
        int[][] pages = {{R.id.whats_new, 1}, {R.id.csat, 3}, {R.id.current, 4}, {R.id.diplomacy, 5},
                {R.id.economy, 6}, {R.id.ethics, 7}, {R.id.environment, 8}, {R.id.geography, 9},
                {R.id.history, 10}, {R.id.polity, 11}, {R.id.s_n_t, 12}, {R.id.misc, 13}, {R.id.pub_ad, 14},
                {R.id.disaster, 15}, {R.id.gk, 16}, {R.id.mcq, 17}};
        for (int[] p : pages) {
            pick(p[0]);
            // The expected title is read from the menu item itself.
            assertEquals(navMenu().findItem(p[0]).getTitle(), toolbar().getTitle());
            assertEquals(page(p[1]), loadedUrl());
        }
        // Only after the slide settles does the drawer report closed.
        settleDrawer();
        assertFalse(drawer().isDrawerOpen(Gravity.START));
    }

    @Test
    public void bookAppsStartWhenInstalledElseTheStore() {
        ComponentName books = new ComponentName("com.ias.ebooks", "com.ias.ebooks.Main");
        // Registering an activity with a MAIN/LAUNCHER filter makes the package look installed
        // with a launcher entry, so picking the item starts it.
        packages().addActivityIfNotPresent(books);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(books, launcher);
        launch();
        pick(R.id.ncert_nios_books);
        assertEquals(books, started().getComponent());

        pick(R.id.constitution);
        // Nothing answers the market URL yet, so the app falls back to the store's web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.belvazo.coi", started().getDataString());

        // Once an activity answers the market URL, the app uses that intent and it resolves to the
        // answering package.
        answer("market://details?id=com.belvazo.coi", "com.android.vending");
        pick(R.id.constitution);
        Intent intent = started();
        assertEquals("market://details?id=com.belvazo.coi", intent.getDataString());
        assertEquals("com.android.vending", intent.getComponent().getPackageName());
    }

    // Job 3
    @Test
    public void rateLeadsToTheStoreOrToFeedback() {
        launch();
        option(R.id.action_rating);
        assertEquals("Are you enjoying the App?", dialogText(R.id.message));
        click(R.id.btn_p);
        assertTrue(dialogText(R.id.message).startsWith("How about a rating"));
        click(R.id.btn_p);
        assertEquals("market://details?id=com.belvazo.test", started().getDataString());

        option(R.id.action_rating);
        click(R.id.btn_n);
        assertEquals("Would you mind giving us some feedback?", dialogText(R.id.message));
        click(R.id.btn_p);
        // The feedback intent is wrapped in a chooser, which carries the mailto intent in
        // EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("feedback@lumora.example", email.getData().getSchemeSpecificPart());
        assertEquals("[IAS Lumorian]: FeedBack: Need Improvement", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void optionsOpenWebsiteShareUpdateAndPolicy() {
        launch();
        option(R.id.action_website);
        assertEquals("visit LUMORA.example from PC", ShadowToast.getTextOfLatestToast());
        assertEquals("http://www.lumora.example/?ref=com.lumora.test", started().getDataString());
        option(R.id.action_share);
        // Sharing also goes through a chooser, so the text is on the inner intent.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out \"IAS Lumorian\" app."));
        option(R.id.action_update);
        assertEquals("http://www.lumora.example/app/iaslumorian/update?v=2&ref=com.lumora.test", started().getDataString());
        option(R.id.action_policy);
        assertEquals("http://www.lumora.example/app/privacy-policy?ref=com.lumora.test", started().getDataString());
    }

    @Test
    public void bookLocationMakesTheFolderOrSaysItCannot() throws Exception {
        launch();
        option(R.id.action_dir);
        // The first call creates the folder with a .nomedia file inside.
        assertTrue(new File(storage(), ".nomedia").isFile());
        assertEquals("Book Location", dialogText(R.id.title));

        new File(storage(), ".nomedia").delete();
        // File.delete() only removes an empty directory, so .nomedia goes first.
        new File(storage()).delete();
        // A plain file with the folder's name means the folder cannot be made, so the app reports
        // it missing.
        assertTrue(new File(storage()).createNewFile());
        option(R.id.action_dir);
        assertEquals("Folder does not exists!", snackbar());
    }

    /** The book that {@link #LINK} names, as stored with the given size. */
    static File storedBook(int size) throws IOException {
        // documentLinkOpensAWholeFile expects 1000 bytes to open; 999 bytes is treated as
        // incomplete in the next test.
        File book = new File(storage() + "/Documents/" + BOOK + ".pdf");
        book.getParentFile().mkdirs();
        java.nio.file.Files.write(book.toPath(), new byte[size]);
        return book;
    }

    // Job 4
    @Test
    public void documentLinkOpensAWholeFile() throws Exception {
        launch();
        File book = storedBook(1000);
        // True means the app took the link instead of letting the WebView load it.
        assertTrue(link(LINK));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Uri.fromFile(book), intent.getData());

        // A name with no underscore keeps its whole name, so a.pdf maps to a.pdf_[lumora-IN].pdf
        // rather than being cut like LINK's name.
        File shortName = new File(storage() + "/Documents/a.pdf_[lumora-IN].pdf");
        java.nio.file.Files.write(shortName.toPath(), new byte[1000]);
        assertTrue(link("file:///android_asset/www/a.pdf"));
        assertEquals(Uri.fromFile(shortName), started().getData());
    }

    @Test
    public void documentLinkOffersToDeleteAnIncompleteFile() throws Exception {
        launch();
        File book = storedBook(999);
        link(LINK);
        assertTrue(snackbar().startsWith("Corrupted / Incomplete file"));
        // The snackbar's action deletes the incomplete file.
        clickSnackbarAction();
        assertFalse(book.exists());
    }

    @Test
    public void documentLinkDownloadsAMissingFileWhichFailsOffTheNetwork() throws Exception {
        launch();
        // With no stored book the link starts a download, first creating the Documents folder; the
        // test expects it to fail.
        link(LINK);
        assertTrue(new File(storage() + "/Documents").isDirectory());
        waitFor(() -> "Download Failed!".equals(snackbar()));
        // The first snackbar names the book being fetched, shown before the failure.
        assertEquals("Now: " + BOOK, snackbars.get(0));
    }

    /** Serves 2000 bytes at /book, the second half once {@link #rest} is counted down, and redirects /moved there. */
    String serve() throws IOException {
        // Port 0 binds any free port; the real one is read back in the returned URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/book");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.createContext("/book", exchange -> {
            // Declares all 2000 bytes, then sends 1000 and flushes so the client can report 50%
            // while the handler blocks.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // If the latch is never counted down, the second half is still sent after ten
                // seconds.
                rest.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        http.start();
        // The bound port, read back since port 0 was requested.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases any handler still blocked on the latch before stop(0) closes the server.
        rest.countDown();
        if (http != null) {
            http.stop(0);
        }
    }

    void download(String url) {
        // Writes to the cache directory as book.pdf, the file the download tests check.
        activity.downloadFile(url, "book", ".pdf", activity.getCacheDir() + "/", true, true);
    }

    // Job 4, while a download runs
    @Test
    public void documentLinkDuringADownloadAsksWhetherToCancelIt() throws Exception {
        String server = serve();
        launch();
        download(server + "/book");
        // While /book is held at half, a document link asks about the running download.
        link(LINK);
        assertEquals("Downloading..", dialogText(R.id.title));
        click(R.id.btn_p);
        // The positive button only closes the dialog; the download keeps running.
        assertFalse(dialog().isShowing());
        link(LINK);
        assertEquals("Downloading..", dialogText(R.id.title));
        click(R.id.btn_n);
        // The negative button cancels the download and asks for another choice.
        assertEquals("NOW: select another file to download.", snackbar());
        // Ends the current snackbar so the next one is shown at once and recorded.
        endSnackbars();
        link(LINK);
        assertTrue(snackbars.contains("Now: " + BOOK));
    }

    // Job 5
    @Test
    public void otherLinksOpenInTheStoreTheWebViewOrABrowser() {
        launch();
        link("market://details?id=com.ias.ebooks");
        assertEquals("market://details?id=com.ias.ebooks", started().getDataString());
        link("file:///android_asset/www/about.html");
        assertEquals("file:///android_asset/www/about.html", loadedUrl());
        // A link to the server host with inwebView=1 stays in the WebView; the next, to another
        // host, goes to a browser.
        link("http://www.lumora-in.example/?id=3&inwebView=1");
        assertEquals("http://www.lumora-in.example/?id=3&inwebView=1", loadedUrl());
        link("http://www.lumora.example/news");
        assertEquals("http://www.lumora.example/news", started().getDataString());
    }

    @Test
    public void storeLinksFallBackToTheWebWithoutAStore() {
        launch();
        // With this on, starting an intent nothing resolves throws, so the app's fallback to the
        // web page is used.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        answer("http://play.google.com/store/apps/details?id=com.ias.ebooks", "org.browser");
        link("market://details?id=com.ias.ebooks");
        assertEquals("http://play.google.com/store/apps/details?id=com.ias.ebooks", started().getDataString());
        answer("http://play.google.com/store/apps/details?id=com.belvazo.test", "org.browser");
        option(R.id.action_rating);
        // Answers yes to enjoying the app, then yes to rating.
        click(R.id.btn_p);
        click(R.id.btn_p);
        assertEquals("http://play.google.com/store/apps/details?id=com.belvazo.test", started().getDataString());
    }

    // Job 6
    @Test
    public void downloadFollowsRedirectsShowsProgressAndOffersToOpenTheFile() throws Exception {
        String server = serve();
        launch();
        TextView percent = activity.findViewById(R.id.download_count);
        ProgressBar bar = activity.findViewById(R.id.progress);
        // /moved answers 302 to /book, so reaching 50% shows the redirect was followed.
        download(server + "/moved");
        waitFor(() -> "50%".equals(String.valueOf(percent.getText())));
        // 1000 of 2000 bytes, so the bar sits at half its maximum.
        assertEquals(bar.getMax() / 2, bar.getProgress());
        rest.countDown();
        waitFor(() -> "Download Complete".equals(snackbar()));
        File book = new File(activity.getCacheDir(), "book.pdf");
        // All 2000 bytes arrive once the latch releases the second half.
        assertEquals(2000, book.length());
        clickSnackbarAction();
        Intent intent = started();
        assertEquals("application/pdf", intent.getType());
        assertEquals(Uri.fromFile(book), intent.getData());
    }

    @Test
    public void downloadCalledAgainCancelsTheRunningOne() throws Exception {
        String server = serve();
        launch();
        TextView percent = activity.findViewById(R.id.download_count);
        download(server + "/book");
        waitFor(() -> "50%".equals(String.valueOf(percent.getText())));
        // A second call while the first is held at 50% cancels it and clears the percent text.
        download(server + "/book");
        assertEquals("", percent.getText().toString());
        rest.countDown();
        // Real time lets the download thread react, and looper time runs anything it posted.
        Thread.sleep(500);
        idle(500);
        assertFalse(snackbars.contains("Download Complete"));
        // The cancelled download never wrote the second half.
        assertTrue(new File(activity.getCacheDir(), "book.pdf").length() < 2000);
    }

    @Test
    public void failedDownloadSwitchesTheServerWhileOnline() throws Exception {
        String closed;
        // Binding then closing a socket on a free port leaves a URL whose connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/book";
        }
        launch();
        MainActivity.server = "lumora-in.example";
        download(closed);
        waitFor(() -> "Download Failed!".equals(snackbar()));
        // While online, each failure switches MainActivity.server, from one host to the other and
        // back.
        assertEquals("insightsonindia.in", MainActivity.server);
        snackbars.clear();
        download(closed);
        waitFor(() -> "Download Failed!".equals(snackbar()));
        assertEquals("lumora-in.example", MainActivity.server);

        // Offline, the failure leaves the server as it is and shows the No Internet dialog.
        goOffline();
        snackbars.clear();
        download(closed);
        waitFor(() -> "Download Failed!".equals(snackbar()));
        assertEquals("lumora-in.example", MainActivity.server);
        assertEquals("No Internet", dialogText(R.id.title));
    }

    // Job 7
    @Test
    public void backClosesOpensThenAsksToCloseTheApp() {
        launch();
        // The drawer is open at launch, so the first back closes it.
        activity.onBackPressed();
        settleDrawer();
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        // With backClosesDrawer set, a back press with the drawer closed opens it; a third asks to
        // close the app.
        activity.onBackPressed();
        settleDrawer();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        assertEquals("Do you want to close the app?", dialogText(R.id.message));
        click(R.id.btn_n);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(R.id.btn_p);
        assertTrue(MainActivity.exiting);
        // The ad loaded at launch is shown when leaving.
        assertEquals("shown", lastAdLog());
        assertFalse(activity.isFinishing());
        // The activity finishes only after a delay, done within 2200 ms of looper time.
        idle(2200);
        assertTrue(activity.isFinishing());
        // Long enough for the re-request the ad-count test sees after a show; once exiting, none
        // is logged.
        idle(710000);
        assertEquals("shown", lastAdLog());
    }

    @Test
    public void backFinishesAtOnceWithoutALoadedAd() {
        launch();
        // Shows the ad loaded at launch, which the shadow marks unloaded, so leaving later has no
        // ad to show.
        activity.maybeShowAd(0, 0);
        idle(0);
        assertEquals("shown", lastAdLog());
        activity.onBackPressed();
        settleDrawer();
        activity.onBackPressed();
        settleDrawer();
        activity.onBackPressed();
        click(R.id.btn_p);
        // With no loaded ad, the positive button finishes the activity without a delay.
        assertTrue(activity.isFinishing());
    }

    static String lastAdLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Interstitial");
        // Fails with an index error if nothing was logged under "Interstitial".
        return logs.get(logs.size() - 1).msg;
    }

    // Job 8
    @Test
    public void deniedPermissionExplainsAndAsksAgain() {
        launch();
        // With a rationale due, a denial shows an AlertDialog explaining the need.
        packages().setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) dialog();
        assertEquals("Storage Permission required for this app to download books",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Its positive button brings back the app's own permission dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(dialogText(R.id.message).startsWith("We need your Permission"));
    }

    @Test
    public void permissionDeniedForGoodOpensTheAppSettings() {
        launch();
        // Without a rationale the denial counts as permanent, so the app opens its settings page.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent intent = started();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.belvazo.test", intent.getDataString());
        // Two toasts are shown on this path.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // Job 9
    @Test
    public void pageOpenedOfflineShowsNoInternet() {
        launch();
        goOffline();
        pick(R.id.history);
        assertEquals("No Internet", dialogText(R.id.title));
        // The page still loads behind the No Internet dialog.
        assertEquals(page(10), loadedUrl());
    }

    // Job 10
    @Test
    public void interstitialShowsOnTheFourthAndFifteenthCountAndIsRequestedAgain() {
        launch();
        List<Integer> shownAt = new ArrayList<>();
        while (activity.adCounter < 16) {
            // Read before the pick, so shownAt records the count the show happened at.
            int count = activity.adCounter;
            pick(R.id.gk);
            // A "Loading Ads ..." toast marks a pick that shows the interstitial.
            if ("Loading Ads ...".equals(ShadowToast.getTextOfLatestToast())) {
                shownAt.add(count);
                // Clears the toast so the next pick is judged only by its own toast.
                ShadowToast.reset();
                // The show is delayed and done within a second of looper time.
                idle(1000);
                assertEquals("shown", lastAdLog());
                // After a show, a new ad is requested within this much looper time.
                idle(710000);
                assertEquals("requested", lastAdLog());
            }
        }
        // Of the counts up to 15, only 4 and 15 showed an ad.
        assertEquals(java.util.Arrays.asList(4, 15), shownAt);
    }
}
