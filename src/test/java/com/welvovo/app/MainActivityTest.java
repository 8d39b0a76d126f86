/*
 * Robolectric tests that drive MainActivity through the same hooks the platform would call. In
 * start, the WebViewClient, the WebChromeClient and the JavaScript bridge registered as UMTApp are
 * taken from the shadow WebView, and each test then calls them directly. Results are read from the
 * activity's own fields (web, root, splash, popup, popupBox, errorView, camFile, camUri, fileCb)
 * and from Robolectric's records of started activities, toasts, dialogs, downloads and printing.
 * The first group follows whole user flows; the second checks the static rules isOurs, cleanName,
 * mimes and wantsImage on their own. Bridge calls are followed by idle() before their effects are
 * asserted.
 */
package com.welvovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so stateRestoresHistoryWithoutSplash can save instance state from the same activity the
     * other fields point into.
     */
    ActivityController<MainActivity> ctl;
    MainActivity a;
    /**
     * These three are the live objects MainActivity installed on its WebView, so calling them
     * changes a directly; they are taken again for every test, as each test gets a fresh activity.
     */
    WebViewClient client;
    WebChromeClient chrome;
    MainActivity.Bridge bridge;
    /**
     * Last value given to a callback from cb(); null stands for a cancel, which only answered can
     * tell apart from a chooser that was never answered.
     */
    Uri[] got;
    /**
     * Set by every callback call; tests reset it to false before a step so they can show that this
     * step answered, or that it did not.
     */
    boolean answered;

    @Before
    public void start() {
        // Registered before setup so that mimes maps .pdf to application/pdf and cleanName can add
        // .pdf to a bare name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // setup() runs the launch lifecycle through resume, so the WebView already has its home
        // URL, clients and bridge when start reads them.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        client = shadowOf(a.web).getWebViewClient();
        chrome = shadowOf(a.web).getWebChromeClient();
        // The shadow hands back the object registered under UMTApp; if none were registered this
        // would be null, which startShowsSplashOverHomeUntilProgress80 asserts against.
        bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("UMTApp");
    }

    /**
     * Runs the tasks already queued on the main looper, for work the activity posts instead of
     * doing inline.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With checkActivities(true), Robolectric makes startActivity throw ActivityNotFoundException
     * for intents no registered app resolves, which is how tests model a phone without the target
     * app.
     */
    void noActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Registers a fake installed app that resolves exactly this intent, so lookups for it find one
     * match even while noActivities() is in force.
     */
    void appFor(Intent intent, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /**
     * Removes and returns the oldest started activity not yet read, so each call consumes one;
     * with none left it returns null.
     */
    Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Each chooser gets a new callback, but all of them write the same got and answered, so only
     * the latest answer can be seen.
     */
    ValueCallback<Uri[]> cb() {
        return v -> { got = v; answered = true; };
    }

    /**
     * Builds the message onCreateWindow receives: its obj is a WebViewTransport of the main
     * WebView, which popupOpensWithPillAndCloses later finds holding a.popup.
     */
    Message popupMessage() {
        Message m = a.ui.obtainMessage();
        m.obj = a.web.new WebViewTransport();
        return m;
    }

    /**
     * Only mode and accept types vary; createIntent returns null, so the tests inspect the pick
     * intent MainActivity builds itself. Calling params(open) with no types gives an empty accept
     * array.
     */
    static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Fake page permission request that always asks for audio and video capture and records what
     * the activity grants or denies.
     */
    static class Req extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Req(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() {
            return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    /**
     * NO_WRAP keeps each chunk on one line: the six bytes of "hello " encode to one
     * eight-character string with no newline.
     */
    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startShowsSplashOverHomeUntilProgress80() {
        // After setup the WebView has loaded HOME, the user agent ends with UA_TAG, and the shim
        // script contains the __umtSave name.
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        String ua = a.web.getSettings().getUserAgentString();
        assertTrue(ua.endsWith(MainActivity.UA_TAG));
        assertNotNull(bridge);
        assertTrue(a.shim.contains("__umtSave"));
        View splash = a.splash;
        // The splash is the top layer of root: its index equals the last child index.
        assertEquals(a.root.getChildCount() - 1, a.root.indexOfChild(splash));
        // The splash and the offline panel each hold an image as their first child, and both
        // images have a drawable.
        assertNotNull(((ImageView) ((ViewGroup) splash).getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) ((ViewGroup) a.errorView).getChildAt(0)).getDrawable());

        // 79 is the last value below the threshold. At 80 the splash field clears at once, while
        // the view is checked as gone from root only after the looper is advanced one second,
        // allowing for a delayed removal.
        chrome.onProgressChanged(a.web, 79);
        assertNotNull(a.splash);
        chrome.onProgressChanged(a.web, 80);
        assertNull(a.splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1, a.root.indexOfChild(splash));

        // Finishing a page makes the activity evaluate the shim script in it.
        client.onPageFinished(a.web, MainActivity.HOME);
        assertEquals(a.shim, shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test
    public void linksStayOrGoToOtherApps() {
        // A page on our domain stays in the WebView (false). The two app-link hosts and the tel:
        // scheme are handed off as ACTION_VIEW intents carrying the exact URL; the two links also
        // carry CATEGORY_BROWSABLE.
        assertFalse(client.shouldOverrideUrlLoading(a.web, "https://studyapp.example/x"));
        for (String u : new String[]{"https://wa.me/91", "https://www.google.com/maps/place/x"}) {
            assertTrue(u, client.shouldOverrideUrlLoading(a.web, u));
            Intent i = started();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
            assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertTrue(client.shouldOverrideUrlLoading(a.web, "tel:123"));
        assertEquals("tel:123", started().getDataString());

        // From here every start that no registered app resolves throws, as on a phone without the
        // app.
        noActivities();
        // With no app for it, a known app link loads in the WebView instead.
        assertFalse(client.shouldOverrideUrlLoading(a.web, "https://wa.me/91"));
        // With no app, a upi: link is still consumed (true) and shows a toast naming UPI instead
        // of loading in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "upi://pay?pa=x"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("UPI"));
        assertTrue(client.shouldOverrideUrlLoading(a.web, "mailto:a@b.c"));
        // Other schemes with no app get the generic toast text checked here.
        assertEquals("Ye link kholne wala app phone me nahi mila.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An intent: link is launched as a plain browsable VIEW intent; with no app it falls back to
     * its fallback URL, and without a fallback it opens the package's store listing.
     */
    @Test
    public void intentLinksStartFallBackOrOpenTheStore() {
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                + "component=com.example.scan/.Evil;S.browser_fallback_url=https%3A%2F%2Fex.example%2Ffb;end";
        assertTrue(client.shouldOverrideUrlLoading(a.web, link));
        Intent i = started();
        assertEquals("zxing://scan/", i.getDataString());
        assertEquals("com.example.scan", i.getPackage());
        assertNull(i.getComponent());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        noActivities();
        client.shouldOverrideUrlLoading(a.web, link);
        assertEquals("https://ex.example/fb", shadowOf(a.web).getLastLoadedUrl());

        String store = "market://details?id=com.example.scan";
        appFor(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), "com.example.store");
        client.shouldOverrideUrlLoading(a.web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end");
        assertEquals(store, started().getDataString());
    }

    @Test
    public void offlinePanelShowsAndRetryLoadsHome() {
        // The error is for the main URL, so the offline panel shows and the splash is dropped.
        client.onReceivedError(a.web, -2, "offline", MainActivity.HOME);
        assertEquals(View.VISIBLE, a.errorView.getVisibility());
        assertNull(a.splash);
        // The same load finishing keeps the panel up.
        client.onPageFinished(a.web, MainActivity.HOME);
        assertEquals(View.VISIBLE, a.errorView.getVisibility());

        // Retry is the panel's fourth child. Pressing it hides the panel; for a normal page it
        // reloads once.
        View retry = ((ViewGroup) a.errorView).getChildAt(3);
        retry.performClick();
        assertEquals(View.GONE, a.errorView.getVisibility());
        assertEquals(1, shadowOf(a.web).getReloadInvocations());

        // After a failure on a data: page, retry loads HOME instead of reloading.
        a.web.loadUrl("data:text/html,x");
        client.onReceivedError(a.web, -2, "offline", "data:text/html,x");
        retry.performClick();
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
    }

    /**
     * Back unwinds one layer per press: the fullscreen view (its hide callback runs), then the
     * popup, then WebView history, then a toast, and only a second press at the root finishes the
     * activity.
     */
    @Test
    public void backLeavesFullscreenThenPopupThenHistoryThenExits() {
        boolean[] hidden = {false};
        chrome.onShowCustomView(new View(a), () -> hidden[0] = true);
        chrome.onCreateWindow(a.web, false, false, popupMessage());
        shadowOf(a.web).setCanGoBack(true);

        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(a.fullView);
        assertNotNull(a.popup);
        a.onBackPressed();
        assertNull(a.popup);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());

        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("App band karne ke liye dobara Back dabayein", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void popupOpensWithPillAndCloses() {
        Message m = popupMessage();
        // Returning true accepts the popup: the new WebView is handed back through the transport
        // and its box is the top layer of root.
        assertTrue(chrome.onCreateWindow(a.web, false, false, m));
        WebView p = a.popup;
        assertEquals(p, ((WebView.WebViewTransport) m.obj).getWebView());
        assertEquals(a.root.getChildCount() - 1, a.root.indexOfChild(a.popupBox));
        // The close pill is the box's second child; its label contains "Band karein".
        TextView pill = (TextView) a.popupBox.getChildAt(1);
        assertTrue(pill.getText().toString().contains("Band karein"));

        // Closing from the page, through the popup's own chrome client, clears a.popup and
        // destroys that WebView.
        shadowOf(p).getWebChromeClient().onCloseWindow(p);
        assertNull(a.popup);
        assertTrue(shadowOf(p).wasDestroyCalled());

        chrome.onCreateWindow(a.web, false, false, popupMessage());
        ViewGroup box = a.popupBox;
        // Tapping the pill also closes the popup and takes its box out of root.
        box.getChildAt(1).performClick();
        assertNull(a.popup);
        assertEquals(-1, a.root.indexOfChild(box));
    }

    @Test
    public void uploadsReachThePage() throws Exception {
        // A device with a camera and one camera app, so the chooser includes a camera option.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        appFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        WebChromeClient.FileChooserParams p = params(
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*,.pdf");

        // The first chooser waits for the CAMERA answer.
        assertTrue(chrome.onShowFileChooser(a.web, cb(), p));
        // Without CAMERA, the first chooser asks for it under REQ_CAM_PERM, and the only thing
        // started is the permission dialog; the chooser itself waits for the answer.
        assertEquals(MainActivity.REQ_CAM_PERM, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).getNextStartedActivityForResult(); // the permission dialog
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        // Granted in the shadow as well, so the activity's own permission check agrees with the
        // result passed in.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(MainActivity.REQ_CAM_PERM,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The chooser wraps a multi-select pick intent and lists the camera intent as its first
        // initial intent, whose EXTRA_OUTPUT is a CamProvider URI.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/*", "application/pdf"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welvovo.app.cam", photo.getAuthority());

        // The camera app writes the photo through CamProvider; the page gets its URI.
        try (OutputStream out = a.getContentResolver().openOutputStream(photo)) {
            // The content resolver sends this write to CamProvider.openFile, as a camera app's
            // write would.
            out.write(new byte[]{1, 2, 3});
        }
        // A camera result comes with no data Intent; the activity answers with the photo URI it
        // prepared.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, got);
        // The provider reports its fixed image/jpeg type, and the three written bytes read back.
        assertEquals("image/jpeg", a.getContentResolver().getType(photo));
        try (InputStream in = a.getContentResolver().openInputStream(photo)) {
            assertEquals(3, in.readAllBytes().length);
        }

        // A picked file, no second CAMERA prompt.
        chrome.onShowFileChooser(a.web, cb(), p);
        // CAMERA is already granted, so the chooser starts at once.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.parse("content://files/1");
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got);

        // A cancel answers null and drops the empty photo file.
        chrome.onShowFileChooser(a.web, cb(), p);
        // Read before the result so the check afterwards uses the File made for this chooser.
        File empty = a.camFile;
        answered = false;
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(got);
        assertFalse(empty.exists());
    }

    @Test
    public void webcamOnlyForOurOrigin() {
        // Our origin asks for audio and video; once CAMERA is granted under REQ_WEBCAM_PERM, only
        // video capture is granted back.
        Req ours = new Req("https://studyapp.example");
        chrome.onPermissionRequest(ours);
        assertEquals(MainActivity.REQ_WEBCAM_PERM, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(MainActivity.REQ_WEBCAM_PERM,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ours.granted);

        // An origin whose name merely ends with our domain is denied, and nothing is granted.
        Req other = new Req("https://notstudyapp.example");
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test
    public void fullscreenVideoShowsAboveAllAndHides() {
        // The custom view becomes the top layer of root and the window gets FLAG_FULLSCREEN;
        // hiding runs the callback, takes the view out and clears the flag.
        View video = new View(a);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(a.root.getChildCount() - 1, a.root.indexOfChild(video));
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(-1, a.root.indexOfChild(video));
        flags = a.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void urlDownloadGoesToDownloadManager() {
        String url = "https://studyapp.example/f/notes.pdf";
        // The cookie set for this URL and the user agent passed to onDownloadStart must both be
        // sent as request headers, since DownloadManager fetches the file outside the WebView.
        CookieManager.getInstance().setCookie(url, "s=1");
        shadowOf(a.web).getDownloadListener().onDownloadStart(url, "UA/1", null, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(sdm.getRequest(0));
        assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("Cookie", "s=1")));
        assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "UA/1")));
        // The destination is the public Download folder's STUDYAPP subfolder, named after the
        // URL's last path segment.
        assertTrue(r.getDestination().getPath().endsWith("/Download/STUDYAPP/notes.pdf"));
    }

    @Test
    public void blobSaveReachesDownloads() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Robolectric's resolver returns this stream for the Downloads row URI ending in /1, so
        // bytes the activity writes there land in file.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
        // saveStart is checked against the page that onPageStarted last reported; here it is on
        // our domain.
        client.onPageStarted(a.web, "https://studyapp.example/notes", null);
        // The charset parameter does not stop the type being read as application/pdf, so the name
        // notes gains .pdf, as the dialog message shows.
        String id = bridge.saveStart("notes", "application/pdf; charset=binary");
        bridge.saveChunk(id, b64("hello "));
        bridge.saveChunk(id, b64("world"));
        bridge.saveEnd(id);
        // Only after the queued work runs does file hold both chunks joined in order and the
        // dialog appear.
        idle();
        assertEquals("hello world", file.toString());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("notes.pdf"));

        // saveFail drops the temp file.
        id = bridge.saveStart("x", "text/plain");
        // Chunks are staged under cacheDir/dl in a file named by the id saveStart returned.
        File tmp = new File(new File(a.getCacheDir(), "dl"), id);
        assertTrue(tmp.exists());
        bridge.saveFail(id);
        assertFalse(tmp.exists());

        client.onPageStarted(a.web, "https://other.example/", null);
        // From another origin saveStart refuses with an empty id.
        assertEquals("", bridge.saveStart("notes", "application/pdf"));
    }

    @Test
    @Config(sdk = 28)
    public void blobSaveBelow29KeepsBothFiles() {
        // On API 28 the file goes straight into the public Downloads/STUDYAPP folder; a second
        // save of a.txt becomes a (1).txt instead of replacing the first.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int n = 0; n < 2; n++) {
            String id = bridge.saveStart("a.txt", "text/plain");
            bridge.saveChunk(id, b64("v" + n));
            bridge.saveEnd(id);
            idle();
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "STUDYAPP");
        assertTrue(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "a (1).txt").exists());
    }

    @Test
    @Config(shadows = Printing.class)
    public void printShareAndCopy() {
        // share wraps a SEND intent in a chooser, joining text and URL with a newline; copy puts
        // plain text on the clipboard.
        bridge.share("Notes", "Read this", "https://studyapp.example/n");
        bridge.copy("abc");
        idle();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read this\nhttps://studyapp.example/n", send.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // print reaches PrintManager with a job name starting with "STUDYAPP ", which the Printing
        // shadow records.
        bridge.print();
        idle();
        assertTrue(Printing.job.startsWith("STUDYAPP "));

        // A null subject leaves EXTRA_SUBJECT unset, and null or empty parts are left out of the
        // text: null text with a URL gives just the URL.
        bridge.share(null, "Just text", null);
        idle();
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Just text", send.getStringExtra(Intent.EXTRA_TEXT));
        bridge.share("", null, "https://studyapp.example/n");
        idle();
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://studyapp.example/n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Records what reaches the PrintManager, which Robolectric leaves without a print service. */
    @Implements(PrintManager.class)
    public static class Printing {
        /**
         * Static so the test can read it after the shadow instance handled the call; it holds only
         * the latest job name.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            // null is returned because the test checks only the job name.
            return null;
        }
    }

    @Test
    public void stateRestoresHistoryWithoutSplash() {
        // A history entry saved from one activity is restored in a new one, which shows that URL
        // and has no splash.
        shadowOf(a.web).pushEntryToHistory("https://studyapp.example/a");
        Bundle out = new Bundle();
        ctl.saveInstanceState(out);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(out).get();
        assertNull(b.splash);
        assertEquals("https://studyapp.example/a", b.web.getUrl());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void isOursTakesOurDomainAndSubdomainsOnly() {
        // Case is ignored and subdomains pass, but a name that merely ends with ours, our name
        // followed by another domain, a non-http scheme and null all fail.
        assertTrue(MainActivity.isOurs("https://studyapp.example/x"));
        assertTrue(MainActivity.isOurs("https://M.StudyApp.Example/"));
        assertFalse(MainActivity.isOurs("https://notstudyapp.example/"));
        assertFalse(MainActivity.isOurs("https://studyapp.example.evil.io/"));
        assertFalse(MainActivity.isOurs("mailto:a@studyapp.example"));
        assertFalse(MainActivity.isOurs(null));
    }

    @Test
    public void cleanNameMakesASafeNameWithExtension() {
        // Each of / : ? becomes _; a missing extension comes from the mime type, and an unknown
        // type adds none.
        assertEquals("a_b_c_.pdf", MainActivity.cleanName("a/b:c?.pdf", "application/pdf"));
        assertEquals("report.pdf", MainActivity.cleanName("report", "application/pdf"));
        assertEquals("report", MainActivity.cleanName("report", "x/unknown"));
        char[] longName = new char[200];
        Arrays.fill(longName, 'n');
        // 200 n plus .pdf is 204 characters; the cut keeps 116 n and the .pdf to reach 120.
        String kept = MainActivity.cleanName(new String(longName) + ".pdf", "application/pdf");
        assertEquals(120, kept.length());
        assertTrue(kept.endsWith("n.pdf"));
        // An empty name, or one that is only an extension, becomes STUDYAPP_ plus digits; ".pdf"
        // keeps its own extension even with text/plain.
        assertTrue(MainActivity.cleanName("", "application/pdf").matches("STUDYAPP_\\d+\\.pdf"));
        assertTrue(MainActivity.cleanName(".pdf", "text/plain").matches("STUDYAPP_\\d+\\.pdf"));
    }

    @Test
    public void mimesAndWantsImageReadTheAcceptList() {
        int open = WebChromeClient.FileChooserParams.MODE_OPEN;
        assertEquals(Arrays.asList("image/*", "application/pdf"),
                MainActivity.mimes(params(open, " IMAGE/* ,.PDF,,.zzz,junk", "image/*", null)));
        assertTrue(MainActivity.mimes(null).isEmpty());
        assertTrue(MainActivity.wantsImage(params(open)));
        assertTrue(MainActivity.wantsImage(params(open, "*/*")));
        assertFalse(MainActivity.wantsImage(params(open, ".pdf")));
    }

    @Test
    public void activityResultAnswersOnlyTheChooserOnce() {
        chrome.onShowFileChooser(a.web, cb(), params(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf"));
        // Set by hand so the ClipData below can include it; the answer leaves it out of the picked
        // list.
        a.camUri = Uri.parse("content://com.welvovo.app.cam/c.jpg");
        // A result with another request code leaves the pending chooser unanswered.
        a.onActivityResult(999, Activity.RESULT_OK, null);
        assertFalse(answered);

        Intent multi = new Intent();
        ClipData cd = ClipData.newRawUri("f", Uri.parse("content://f/1"));
        cd.addItem(new ClipData.Item(a.camUri));
        cd.addItem(new ClipData.Item(Uri.parse("content://f/2")));
        multi.setClipData(cd);
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, multi);
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1"), Uri.parse("content://f/2")}, got);
        // After answering, the callback is cleared, so one chooser is answered only once.
        assertNull(a.fileCb);

        // An OK with nothing picked and no photo is a cancel.
        chrome.onShowFileChooser(a.web, cb(), params(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf"));
        // Reset so that this step alone is shown to answer.
        answered = false;
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, new Intent());
        assertTrue(answered);
        assertNull(got);
    }
}
