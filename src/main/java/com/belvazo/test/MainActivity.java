/*
 * Hosts a drawer-driven WebView reader that loads bundled pages by numeric id and catches document
 * links to download or open them. Drawer item taps go through onNavigationItemSelected to
 * loadPage, which builds a query string carrying the page id, app version, debug flag and current
 * server value. DownloadUrlClient checks each link: document links are opened from local storage
 * if present, or fetched through downloadFile; market links go to the store, and other links load
 * in place or open externally. Static flags and counters drive interstitial ads, the back-press
 * flow and server switching after failed downloads. At most one download runs at a time, tracked
 * by downloadTask.
 */
package com.belvazo.test;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to the navigation drawer itself, so each drawer tap lands in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    //Global Parameters

    //Some default data values
    public static int appVersion = 2;
    /**
     * When true, URLs are logged, Ion logging is turned on for document links and the native ad is
     * not requested; its value is also passed to the pages as the bug parameter.
     */
    public static boolean debugMode = false;
    /**
     * Chooses which interstitial unit id onCreate sets, and together with hideAds and debugMode
     * decides whether the home ad views are hidden.
     */
    public static boolean useTestAds = false;
    /**
     * Only has an effect when debugMode and useTestAds are both true, in which case onCreate hides
     * the native ad and its label.
     */
    public static boolean hideAds = false;

    //App status
    public static boolean exiting = false;
    /**
     * Static and cleared after its first use in onBackPressed, or in loadPage once back has been
     * pressed, so only the first back press with the drawer open just closes it; later ones ask to
     * exit.
     */
    public static boolean backClosesDrawer = true;
    /**
     * Passed to every page load, and flipped between two hosts by downloadFile after a failed
     * download when a network is up.
     */
    public static String server = "www.lumora-in.example";
    public static int pageLimit = 1;


    //Interstitial Ad
    public int adLoading = 0;
    /**
     * Raised on each drawer selection, finished download and resume; maybeShowAd with limit 1
     * shows an ad only when it equals 4 or 15.
     */
    public int adCounter = 1;
    //Ad Refresh Delay
    private int adDelayMillis = 710000;
    /**
     * After an ad closes, the next one is requested only after adDelayMillis, 710000 ms or about
     * 11.8 minutes, unless the app is exiting.
     */
    private InterstitialAd interstitialAd;

    //Download Task variables.
    private TextView downloadCount;
    /**
     * Bound to Ion in downloadFile so the library updates it directly, and reset to 0 by
     * resetDownload.
     */
    private ProgressBar downloadProgress;
    /**
     * Non-null and not cancelled only while a download is running; downloadFile and the link
     * handler use this to allow one download at a time.
     */
    private com.koushikdutta.async.future.Future<File> downloadTask;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    /**
     * Counts every back press; loadPage only clears backClosesDrawer once it is above zero.
     */
    private int backPressCount = 0;

    //WebView
    private WebView webView;

    //Storage Directory
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Lumora/IAS Lumorian";

    //Helper: Get BaseName from Path
    public static String baseName(String path) {
        // Takes the text after the last slash, with backslashes first turned into slashes:
        // "a\b/c.pdf" gives "c.pdf", a string with no slash comes back whole, and null gives null.
        String out = null;
        if (path != null) {
            out = path.replace('\\', '/'); // to make this method see / weither on windows or unix system
            final int index = out.lastIndexOf("/");
            out = out.substring(index == -1 ? 0 : (index + 1), out.length());
        }
        return out;
    }

    private void showAlert(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create()
                .show();
    }

    private void showActionDialog(String title,String message,String actionName){
        MaterialDialog dialog = new MaterialDialog(MainActivity.this);
        dialog.setTitle(title).setMessage(message).setPositiveButton(actionName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Helper: Path Checker
    private boolean checkPath(String path, String type, Boolean create) {
        // Checks whether a path exists as a directory ("dir") or, for any other type, as a regular
        // file; only the directory case can create anything.
        boolean success = false;
        File file = new File(path);
        boolean exists = file.exists();
        if (type.equals("dir")) {
            if (!exists && create) {
                // The result of mkdirs is not used; success is decided by isDirectory afterwards,
                // so a failed creation returns false.
                file.mkdirs();
                // An empty .nomedia marker tells Android media scanners not to index the
                // downloaded documents; failing to create it is only logged.
                File nomedia = new File(file, ".nomedia");
                try {
                    //noinspection ResultOfMethodCallIgnored
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                success = file.isDirectory();
            } else if (exists && file.isDirectory()) {
                success = true;
            }
        } else if (exists && file.isFile()) {
            success = true;
        }
        return success;
    }

    //Helper: Open App on Play Store
    public static void openPlayStore(Context context, String appPackageName) {
        // Tries the Play Store app first and falls back to the web store page in a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean marketFound = false;
        //get all applications on device that handle the market link
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        // The first resolver whose package is the Play Store app gets the explicit component, so
        // another app that also handles market links is not chosen.
        for (ResolveInfo otherApp : otherApps) {
            //look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // open the store in its own task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;

            }
        }
        //if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            context.startActivity(webIntent);
        }
    }

    //Helper: Open App Settings
    public static void openAppSettings(Context context, String packageName) {
        // Opens the system app-details screen for packageName, using whichever intent form the
        // running API level accepts.
        final String SCHEME = "package";
        final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
        final String APP_PKG_NAME_22 = "pkg";
        final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
        final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

        Intent intent = new Intent();

        final int apiLevel = Build.VERSION.SDK_INT;
        // From API 9 the public details action with a package: URI is used; older versions need
        // the explicit settings class with a package-name extra.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // above 2.3
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            final Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else { // below 2.3
            // On API 8 the extra key is the short one; below that the long key is used.
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Loads the next interstitial; it is called once from onCreate and again after each ad closes,
     * unless the app is exiting.
     */
    private void requestAd(){

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Callers only reach this while downloadTask is non-null. It cancels the Ion request, drops
     * the reference so a new download may start, and clears the percentage text and progress bar.
     */
    private void resetDownload() {
        downloadTask.cancel();
        downloadTask = null;
        downloadCount.setText(null);
        downloadProgress.setProgress(0);
    }

    /**
     * Returns true when write access to external storage is already granted. Otherwise it shows an
     * explanation dialog and returns false; Continue requests the permission with request code 1,
     * and onRequestPermissionsResult handles the answer.
     */
    private boolean checkStoragePermission() {
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int checkAccount = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        final List<String> permissions = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            //noinspection ConstantConditions
            final MaterialDialog dialog = new MaterialDialog(this);
            // The dialog cannot be dismissed by touching outside it, so the user must choose
            // Continue or read the policy; the Policy button opens the page but leaves the dialog
            // up.
            dialog.setMessage("We need your Permission to save files in your device.\n" +
                    "Please allow us to access your device storage.\n\n" +
                    "By continuing you agree to our policies.")
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("Continue ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 1);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Policy", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lumora.example/app/privacy-policy?ref=com.lumora.test"));
                            startActivity(intent);
                        }
                    });
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the loaded interstitial after delayMillis. With limit 1 it fires only when adCounter
     * is 4 or 15, for example maybeShowAd(1000, 1) at adCounter 4 shows an ad one second later and
     * at 5 does nothing; any other limit skips the counter check.
     */
    public void maybeShowAd(int delayMillis,int limit){
        if (adLoading == 0 && interstitialAd.isLoaded() && (limit != 1 || adCounter == 4 || adCounter == 15)) {
            Toast.makeText(MainActivity.this, "Loading Ads ...", Toast.LENGTH_SHORT).show();
            // adLoading stays 1 until the delayed show runs, so calls made during the delay do not
            // queue a second ad.
            adLoading = 1;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adLoading = 0;
                    interstitialAd.show();
                }
            }, delayMillis);
        }
    }

    /**
     * Starts the installed app through its launch intent, or opens its store page when it is not
     * installed.
     */
    public void launchApp(Context context, String pack) {
        if (isPackageInstalled(pack)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pack);
            startActivity(intent);

        } else {
            openPlayStore(context, pack);
        }
    }

    public void openPdf(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Starts an Ion download to dir + fileName + ext when no download is active; if one is active,
     * the same call cancels it instead. mayExecute gates the failure snackbar and server switch,
     * and together with openOnComplete decides whether the finished snackbar offers an Open
     * action.
     */
    public void downloadFile(String url, final String fileName, final String ext, final String dir, final boolean mayExecute, final boolean openOnComplete) {
        if (downloadTask == null || downloadTask.isCancelled()) {
            downloadTask = com.koushikdutta.ion.Ion
                    .with(MainActivity.this)
                    .load(url)
                    .followRedirect(true)
                    .noCache()
                    .progressBar(downloadProgress)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Shows progress as a percentage with at most one decimal: 512 of 2048
                            // bytes gives "25%", and 1 of 3 gives "33.3%".
                            DecimalFormat df = new DecimalFormat("#.#%");
                            downloadCount.setText(df.format((double) downloaded / total));
                        }
                    })
                    .write(new File(dir + fileName + ext))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Clears the task state before handling the result, so a new download
                            // can start as soon as this one finishes, whether it succeeded or
                            // failed.
                            if (downloadTask != null && !downloadTask.isCancelled()) {
                                resetDownload();
                            }
                            if (null != e) {
                                if(mayExecute) {
                                    Snackbar.make(coordinatorLayout, "Download Failed!", Snackbar.LENGTH_LONG).show();
                                    // Once a download fails, the next downloads and page loads use
                                    // the other host; isNetworkAvailable also shows the
                                    // no-internet dialog when offline, and then server is left
                                    // unchanged.
                                    if (isNetworkAvailable() && server.endsWith("lumora-in.example")) {
                                        server = "insightsonindia.in";
                                    } else if (isNetworkAvailable() && server.equals("insightsonindia.in")) {
                                        server = "lumora-in.example";
                                    }

                                }
                            }else{
                                // A finished download counts toward the ad schedule like a drawer
                                // selection does.
                                maybeShowAd(1000,1);
                                adCounter++;
                                if (mayExecute && openOnComplete) {
                                    Snackbar.make(coordinatorLayout, "Download Complete", Snackbar.LENGTH_LONG)
                                        .setAction("Open", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Rebuilds the same path the download was written to,
                                            // so the Open action works even after downloadTask has
                                            // been reset.
                                            File yourFile = new File(dir+fileName+ext);
                                            openPdf(yourFile);
                                        }
                                    }).show();
                                }else {
                                    Snackbar.make(coordinatorLayout, "Download Complete", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

        } else {
            resetDownload();
        }
    }

    /**
     * Sets the toolbar title from the tapped item, then maps the item id to a page id for
     * loadPage. Two items launch companion apps instead. The drawer is always closed and the ad
     * counter advanced, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        //Rest of the IDs are Tabs in Layout
        this.toolbar.setTitle(item.getTitle());
        //Handle NAV ID
        if (id == R.id.whats_new) {
            // Page ids are not in menu order: for example disaster maps to 15 while gk and mcq use
            // 16 and 17.
            loadPage(1);
        } else if (id == R.id.ncert_nios_books) {
            launchApp(MainActivity.this, "com.ias.ebooks");
        } else if (id == R.id.constitution) {
            launchApp(MainActivity.this, "com.belvazo.coi");
        } else if (id == R.id.csat) {
            loadPage(3);
        } else if (id == R.id.current) {
            loadPage(4);
        } else if (id == R.id.diplomacy) {
            loadPage(5);
        } else if (id == R.id.disaster) {
            loadPage(15);
        } else if (id == R.id.economy) {
            loadPage(6);
        } else if (id == R.id.ethics) {
            loadPage(7);
        } else if (id == R.id.environment) {
            loadPage(8);
        } else if (id == R.id.geography) {
            loadPage(9);
        } else if (id == R.id.history) {
            loadPage(10);
        } else if (id == R.id.polity) {
            loadPage(11);
        } else if (id == R.id.s_n_t) {
            loadPage(12);
        } else if (id == R.id.misc) {
            loadPage(13);
        } else if (id == R.id.pub_ad) {
            loadPage(14);
        } else if (id == R.id.gk) {
            loadPage(16);
        } else if (id == R.id.mcq) {
            loadPage(17);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        maybeShowAd(1000,1);
        adCounter++;
        return true;
    }

    /**
     * Opens a store details page with a market: URI in a separate document task, and falls back to
     * the web store URL when nothing handles market links.
     */
    public void openStore(String package_name) {

        Uri uri = Uri.parse("market://details?id=" + package_name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
        }

    }

    /**
     * From API 24 the two-argument fromHtml with legacy mode is used; older versions only have the
     * one-argument form, which the annotation allows.
     */
    @SuppressWarnings("deprecation")
    public static Spanned toHtml(String htmlString) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //For Android 7
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //For Older Versions
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Two-step prompt: "Yes" leads to a rating dialog whose confirm button opens this package's
     * store page, and "Not Really!" leads to a feedback dialog whose confirm button opens an email
     * chooser with subject and recipients filled in. Each first-step button dismisses the first
     * dialog after showing the second.
     */
    public void showRatingPrompt() {

        final MaterialDialog dialog = new MaterialDialog(MainActivity.this);
        dialog.setMessage(toHtml("Are you enjoying the App?"))
                .setPositiveButton(" Yes ", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MaterialDialog dialog2 = new MaterialDialog(MainActivity.this);
                        dialog2.setMessage(toHtml("<b>How about a rating on the Play Store, then?</b>" +
                                "<br/><br/><i>Your rating motivates us to continue working hard and improve the user experience. :)</i>"))
                                .setPositiveButton(" Ok, Sure ", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openStore("com.belvazo.test");
                                        dialog2.dismiss();
                                    }
                                })
                                .setNegativeButton("No Thanks!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });
                        dialog2.show();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Not Really!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MaterialDialog dialog2 = new MaterialDialog(MainActivity.this);
                        dialog2.setMessage("Would you mind giving us some feedback?")
                                .setPositiveButton(" Ok, Sure ", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // ACTION_SENDTO with a mailto: URI limits the chooser to
                                        // email apps.
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                "mailto","feedback@lumora.example", null));
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[IAS Lumorian]: FeedBack: Need Improvement");
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@lumora.example","feedback@lumora.example"});
                                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                        dialog2.dismiss();
                                    }
                                })
                                .setNegativeButton("No Thanks!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog2.dismiss();
                                    }
                                });
                        dialog2.show();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Returns whether there is a connected active network, and shows a "No Internet" dialog as a
     * side effect whenever there is not, so every caller may raise that dialog.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            showActionDialog("No Internet","Please make sure you have working Internet Connection.","OKAY");
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Handles back in three steps: with the drawer open and backClosesDrawer still set, back
     * closes the drawer once; with the drawer closed, back opens it; with the drawer open after
     * that, back asks whether to exit.
     */
    @Override
    public void onBackPressed() {
        //Handling Back Press
        backPressCount++;

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (backClosesDrawer && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            backClosesDrawer = false;
        } else if (!drawer.isDrawerOpen(Gravity.START)) {
            //move to drawer
            drawer.openDrawer(Gravity.START);
        } else {

            final MaterialDialog dialog = new MaterialDialog(MainActivity.this);
            dialog.setMessage("Do you want to close the app?")
                    .setPositiveButton(" Yes ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // exiting is set before showing the ad so onAdClosed does not schedule
                            // another ad request. The activity then finishes 2200 ms later, behind
                            // the ad, instead of waiting for the ad to close.
                            if (interstitialAd.isLoaded()) {
                                exiting = true;
                                interstitialAd.show();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        dialog.dismiss();
                                        finish();
                                    }
                                }, 2200);

                            } else {
                                // With no ad ready the activity finishes at once; exiting is still
                                // set so a later ad close does not request again.
                                exiting = true;
                                dialog.dismiss();
                                finish();
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        }
                    })
                    .setNegativeButton("No ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Loads the bundled loader page with the page id, appVersion, debugMode and current server as
     * query values: loadPage(4) with defaults gives "?id=4&v=2&bug=false&server=" followed by the
     * server value. isNetworkAvailable runs on every load and may show its dialog.
     */
    private void loadPage(int id) {
        if (isNetworkAvailable() && backPressCount > 0) {
            backClosesDrawer = false;

        }
        webView.loadUrl("file:///android_asset/www/load.html?id=" + id + "&v="+appVersion+"&bug="+debugMode+"&server="+server);
    }

    //APP starts java code here
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the title bar and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the no-title request and the fullscreen flags are applied before setContentView; a
        // window feature requested after the content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Set ActionBar or custom Toolbar as the app's action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        //Set up the hamburger menu
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the hamburger icon match the drawer's current state right after setup.
        toggle.syncState();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.sBar1);
        downloadCount = (TextView) findViewById(R.id.download_count);
        downloadProgress = (ProgressBar) findViewById(R.id.progress);

        //Set up the nav_menu button
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Set up the WebView
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Every link the page follows goes to DownloadUrlClient, which decides whether to
        // download, open externally or load in place.
        webView.setWebViewClient(new DownloadUrlClient());
        WebSettings webSettings = webView.getSettings();
        // The custom user agent carries appVersion, for example "IAS eBooks A/v2", so the server
        // can tell requests from this app.
        webSettings.setUserAgentString("IAS eBooks A/v" + appVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Pages loaded from file URLs may run JavaScript and use DOM storage but cannot read other
        // files or cross-origin content through file-URL access.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Clearing the cache each launch makes the bundled pages and what they fetch load fresh.
        webView.clearCache(true);
        String url = "file:///android_asset/www/load.html?id=1&v="+appVersion+"&bug="+debugMode+"&server="+server;

        if (debugMode) {
            Log.e("url", url);
        }
        loadPage(1);

        //For API 23+ the storage permission has to be requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Called for its dialog: on API 23+ it asks for storage permission when missing, and
            // the empty body ignores the boolean result.
            if (checkStoragePermission()) {
            }
        }

        //Load Advertisement

        NativeExpressAdView adViewHome = (NativeExpressAdView) findViewById(R.id.adViewHome);
        // Request for Ads
        if (!debugMode) {
            // The native home ad is requested only outside debug mode; in debug mode it stays
            // empty and may also be hidden below.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("TEST_EMULATOR")
                    .build();

            adViewHome.loadAd(adRequest);
        }
        if (debugMode) {
            if (useTestAds && hideAds) {
                adViewHome.setVisibility(View.GONE);
                TextView textView = (TextView) findViewById(R.id.adTextView);
                textView.setVisibility(View.GONE);
            }
        }
        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        // Either the test interstitial unit or the production unit is set before any load, since
        // requestAd runs only after this.
        if (useTestAds) {
            interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        } else {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After each close the next interstitial is loaded adDelayMillis later, so
                // maybeShowAd finds nothing loaded during that gap.
                if (!exiting) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestAd();
                        }
                    }, adDelayMillis);
                }
            }
        });

        requestAd();

        //UI Tricks
        if (!drawer.isDrawerOpen(Gravity.START)) {
            drawer.openDrawer(Gravity.START);
        }
        navigationView.getMenu().getItem(0).setChecked(true);
        setTitle("Whats New?");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Rating, website, update and folder return true here; share and policy start their intents
     * and then fall through to the superclass call, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the nav_menu/Home button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rating) {
            showRatingPrompt();
            return true;
        } else if (id == R.id.action_website){
            Toast.makeText(getApplicationContext(),"visit LUMORA.example from PC",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lumora.example/?ref=com.lumora.test"));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out \"IAS Lumorian\" app.\nBoost your UPSC IAS preparation.\n" +
                    "visit: http://www.lumora.example/app?o=app&a=lumora.test \n" +
                    "Size: 2 MB only");
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share via"));

        } else if (id == R.id.action_update) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lumora.example/app/iaslumorian/update?v="+appVersion+"&ref=com.lumora.test"));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lumora.example/app/privacy-policy?ref=com.lumora.test"));
            startActivity(intent);
        } else if (id == R.id.action_dir) {
            // Creates the storage folder if needed, with its .nomedia marker, and tells the user
            // where books are saved; the snackbar only shows if creation failed.
            if (checkPath(storageDir, "dir", true)) {
                showActionDialog("Book Location","Phone Storage \u21D2 Lumora/IAS Lumorian","OKAY!");
            }else{
                Snackbar.make(coordinatorLayout, "Folder does not exists!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles request code 1 from checkStoragePermission. The map is prefilled as granted and then
     * overwritten with the real results, so the check below only fails when the user actually
     * denied storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with the storage permission
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    // An empty grantResults means the request was interrupted, and nothing is
                    // done.
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check the storage permission
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.e("Permission", "Some permissions are not granted ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        //show the dialog saying its necessary and try again
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {

                            showAlert("Storage Permission required for this app to download books", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {

                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkStoragePermission();

                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            openAppSettings(this, "com.belvazo.test");
                            Toast.makeText(this, "GoTo: Settings > Apps > eBooks 4 IAS > Enable Permissions", Toast.LENGTH_LONG).show();
                            Toast.makeText(this, "GoTo: Settings > Apps > NCERT 4 IAS > Enable Permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every return to the activity, such as coming back from a viewer or an ad, counts toward the
     * ad schedule.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adCounter++;
    }

    /**
     * Routes links from the WebView. Document links are opened from storage or downloaded, market:
     * links go to the store, and other links load in place or open in another app.
     */
    class DownloadUrlClient extends WebViewClient {

        /**
         * A URL containing .pdf, .doc or .docx in all-lower or all-upper case counts as a
         * document. Its local name is the decoded base name with its last 9 characters removed,
         * plus a fixed tag and the extension taken from the raw URL: "ethics-12345.pdf" becomes
         * "ethics-" with the tag and ".pdf". Names shorter than 9 characters are kept whole. The
         * method always returns true, since it handles every URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(".pdf") || url.contains(".PDF") || url.contains(".docx") || url.contains(".DOCX") || url.contains(".doc") || url.contains(".DOC")) {
                if (debugMode) {
                    Log.e("urlo:", url);
                }
                String url_decoded = url;
                try {
                    // If decoding fails, the raw URL is used as is for the base name.
                    url_decoded = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fileName = baseName(url_decoded);
                String file = (fileName.length() < 9 ? fileName : fileName.substring(0, fileName.length() - 9)) + "_[lumora-IN]";
                String ext = url.substring(url.lastIndexOf("."));
                if (debugMode) {
                    com.koushikdutta.ion.Ion.getDefault(MainActivity.this).configure().setLogging("ion-sample", Log.VERBOSE);
                }
                if (checkPath(storageDir + "/Documents/" + file + ext, "file", false)) {
                    final File yourFile = new File(storageDir + "/Documents/" + file + ext);

                    // A saved file under 1000 bytes is treated as a broken download; the snackbar
                    // stays until the user deletes it, and tapping the link again then downloads
                    // it anew.
                    if (yourFile.length() < 1000) {
                        Snackbar.make(coordinatorLayout, "Corrupted / Incomplete file\nDelete & Re-download", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Delete", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        boolean deleted = yourFile.delete();
                                        if (deleted) {
                                            Toast.makeText(getApplicationContext(), "CLICK again to download", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Delete Failed. Please delete manually from eBooks => IAS Folder", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // A complete file opens right away, and an ad may follow after only 100
                        // ms.
                        openPdf(yourFile);
                        //Ads
                        maybeShowAd(100,1);

                    }
                } else {
                    if (checkPath(storageDir + "/Documents", "dir", true)) {
                        // Starting a second download would cancel the first inside downloadFile,
                        // so the user is asked first. The negative "Yes" button cancels and asks
                        // for a new pick, and the positive " NO " button only closes the dialog.
                        if (downloadTask != null && !downloadTask.isCancelled()) {
                            final MaterialDialog dialog = new MaterialDialog(MainActivity.this);
                            dialog.setTitle("Downloading..")
                                    .setMessage("Another Download is in progress.\n\nAre you sure you want to cancel previous download?")
                                    .setPositiveButton(" NO ", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Yes", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (downloadTask != null && !downloadTask.isCancelled()) {
                                                resetDownload();
                                            }
                                            Snackbar.make(coordinatorLayout, "NOW: select another file to download.", Snackbar.LENGTH_INDEFINITE).show();
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        } else {
                            Snackbar.make(coordinatorLayout, "Now: " + file, Snackbar.LENGTH_INDEFINITE).show();
                            // The first 21 characters of the page link are dropped and the rest is
                            // appended to the download base, so the remote path mirrors the page's
                            // relative link.
                            downloadFile("https://github.com/example-user/eBooks4IAS/raw/master/files/" + url.substring(21), file, ext, storageDir + "/Documents/", true, true);
                        }
                    }
                }
            } else {
                // A market: link is started from the WebView's host activity; with no store app
                // installed, the web store page opens with the same query.
                if (Uri.parse(url).getScheme().equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        Activity host = (Activity) view.getContext();
                        host.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?" + Uri.parse(url).getQuery())));
                    }
                } else {
                    // Bundled file: pages, and any link carrying inwebView=1, stay inside the
                    // WebView; all other URLs open in an external app.
                    if (Uri.parse(url).getScheme().equals("file")) {
                        view.loadUrl(url);
                    } else if (url.contains("inwebView=1")) {
                        view.loadUrl(url);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }
            // Returning true stops the WebView from loading the original URL, since every branch
            // above has already handled it.
            return true;
        }

    }

}
