/*
 * Hosts the site in a full-screen WebView, with a top progress bar, an offline error panel and a
 * splash stacked over it in one FrameLayout. Navigation runs through Client and handleUrl: http(s)
 * pages load in place, while other schemes, intent: links and a fixed set of messaging, store and
 * map hosts go to other apps. Chrome handles progress, uploads (camera or picker, answered in
 * onActivityResult), window.open pop-ups in a second WebView, page webcam requests and fullscreen
 * video. Pages on isOurs hosts can call the Bridge, which streams blob downloads as base64 chunks
 * into a cache file tracked in saveTmp/saveMeta; finishSave then copies that file into Downloads,
 * waiting through afterStorage if storage permission is still pending. Bridge calls arrive off the
 * main thread and post UI work back through ui.
 */
package com.welvovo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Start page for a fresh launch; the retry button also loads it when the main view's URL is
     * empty, about: or data:.
     */
    static final String HOME = "https://studyapp.example/";
    /**
     * Appended to every view's user agent after the WebView marker is removed, so the server sees
     * the app tag on each request.
     */
    static final String UA_TAG = " STUDYAPP-App/1.0";

    /**
     * REQ_FILE routes onActivityResult; the other three are matched in onRequestPermissionsResult
     * to decide which pending action resumes.
     */
    static final int REQ_FILE = 101, REQ_CAM_PERM = 201, REQ_WEBCAM_PERM = 202,
                     REQ_STORAGE_PERM = 203;

    /**
     * web lives for the whole activity; popup is non-null only while a window.open pop-up is shown
     * inside popupBox.
     */
    WebView web, popup;
    ProgressBar bar;
    FrameLayout root, popupBox;
    /**
     * fullView and fullCb hold the page's fullscreen view and its callback from onShowCustomView
     * until exitFullscreen.
     */
    View errorView, splash, fullView;
    WebChromeClient.CustomViewCallback fullCb;

    /**
     * The pending upload callback must receive exactly one value, a Uri array or null on cancel,
     * and is cleared after it does.
     */
    ValueCallback<Uri[]> fileCb;
    WebChromeClient.FileChooserParams fileParams;
    /**
     * camUri and camFile describe the photo target offered to the camera app; onActivityResult
     * compares returned URIs with camUri to recognise a camera result.
     */
    Uri camUri;
    File camFile;
    /**
     * Page camera request waiting on the runtime CAMERA dialog; answered in
     * onRequestPermissionsResult.
     */
    PermissionRequest pendingWebPerm;
    /**
     * Only one action can wait for storage permission; a newer request overwrites an older one.
     */
    Runnable afterStorage;
    /**
     * Stays empty when the asset cannot be read, and inject then does nothing.
     */
    String shim = "";
    /**
     * lastBack times the two-press exit. mainFailed stops load callbacks from hiding the error
     * panel. camAsked limits the upload CAMERA prompt to once per activity instance.
     */
    long lastBack;
    boolean mainFailed, camAsked;

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Pending blob saves keyed by the id from saveStart, holding the temp file and {name, mime};
     * both maps are guarded by locking saveTmp because bridge methods run on a non-UI thread.
     */
    final Map<String, File> saveTmp = new HashMap<>();
    final Map<String, String[]> saveMeta = new HashMap<>();

    // ------------------------------------------------------------------ create

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFF0B6B3A);
        // Read once so every page load injects the same script.
        shim = readAsset("shim.js");
        // Remote WebView debugging is switched on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        // Order of addView sets the z-order: web at the bottom, then the progress bar, the error
        // panel and the splash on top; pop-ups and fullscreen views are added later above all of
        // these.
        web = makeWeb(false);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFF3B82A));
        // A 4dp strip pinned to the top edge over the page.
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, dp(4), Gravity.TOP));

        errorView = makeErrorView();
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // splash covers everything until the page is ready
        splash = makeSplash();
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Fallback so the splash goes away after 9 seconds even if no load event fires; hideSplash
        // ignores any later call.
        ui.postDelayed(this::hideSplash, 9000); // never trap the user

        setContentView(root);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // After a configuration change or process restore the saved back/forward list is reused
        // and the splash skipped; restoreState returns null when nothing could be restored, and
        // HOME loads instead.
        if (saved != null && web.restoreState(saved) != null) {
            hideSplash();
        } else {
            web.loadUrl(HOME);
        }
    }

    // ------------------------------------------------------------------ webview

    WebView makeWeb(boolean popupWindow) {
        // Every call builds its own Bridge, Client and Chrome, so a pop-up's bridge state is
        // independent of the main view's.
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // window.open and target=_blank reach Chrome.onCreateWindow only when multiple windows are
        // supported and scripts may open them.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        // Media may start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setTextZoom(100); // fixed text scale, ignoring the system font size

        // Example: an agent containing "(Linux; Android; wv)" becomes "(Linux; Android)", then
        // UA_TAG is appended at the end.
        s.setUserAgentString(s.getUserAgentString().replace("; wv)", ")") + UA_TAG);

        Bridge bridge = new Bridge(w);
        // Stored as the view's tag too, so Client.onPageStarted can find this bridge and reset its
        // ok flag for each page.
        w.setTag(bridge);
        w.addJavascriptInterface(bridge, "UMTApp");

        w.setWebViewClient(new Client());
        w.setWebChromeClient(new Chrome());
        // The listener passes the view that started the download, so onDownload can close a pop-up
        // that was opened only for that file.
        w.setDownloadListener((url, ua, cd, mime, len) -> onDownload(w, url, ua, cd, mime));

        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
        return w;
    }

    /** True only for our own domain and its subdomains. */
    static boolean isOurs(String url) {
        if (url == null) return false;
        String h = Uri.parse(url).getHost();
        if (h == null) return false;
        h = h.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix keeps hosts such as "notstudyapp.example" out.
        return h.equals("studyapp.example") || h.endsWith(".studyapp.example");
    }

    void inject(WebView w) {
        // Called from both onPageCommitVisible and onPageFinished, so the shim runs at least twice
        // per page load.
        if (w != null && !shim.isEmpty()) w.evaluateJavascript(shim, null);
    }

    // ---------------------------------------------------------------- browser

    /** Hands non-web schemes and known app links to other apps. Returns true if consumed. */
    boolean handleUrl(WebView view, String url) {
        if (url == null) return false;
        // The lowercase copy is only for matching; the original url goes to intents so
        // case-sensitive paths and queries survive.
        String lower = url.toLowerCase(Locale.ROOT);

        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            String host = Uri.parse(url).getHost();
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            // These hosts open in their own apps when one is installed; the google.com test is a
            // suffix match and also needs "/maps" anywhere in the URL. If openView fails, false is
            // returned and the page loads in the WebView.
            boolean ext = host.equals("wa.me") || host.equals("api.whatsapp.com")
                    || host.equals("chat.whatsapp.com") || host.equals("play.google.com")
                    || host.equals("t.me") || host.equals("telegram.me")
                    || host.equals("maps.app.goo.gl") || (host.endsWith("google.com") && lower.contains("/maps"));
            if (ext && openView(url, true)) {
                // A pop-up that existed only to carry this link is closed once the handoff
                // succeeded.
                closePopupIfEmpty(view);
                return true;
            }
            return false; // normal page -> WebView loads it itself
        }

        // Schemes the WebView resolves itself.
        if (lower.startsWith("about:") || lower.startsWith("javascript:")
                || lower.startsWith("blob:") || lower.startsWith("data:")) {
            return false;
        }

        if (lower.startsWith("intent:")) {
            openIntentUri(view, url);
            closePopupIfEmpty(view);
            return true;
        }

        // UPI / app schemes / tel / mailto -> hand over to the installed app
        if (!openView(url, false)) {
            toast(lower.startsWith("upi:")
                    ? "Phone me koi UPI app nahi mila. QR code scan karke payment karein."
                    : "Ye link kholne wala app phone me nahi mila.");
        }
        closePopupIfEmpty(view);
        return true;
    }

    boolean openView(String url, boolean browsable) {
        // Any failure, including no matching activity, comes back as false instead of an
        // exception; browsable restricts matching to activities that accept links launched from a
        // browser.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (browsable) i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens intent:// links (UPI from a phone browser, app deep-links, etc). */
    void openIntentUri(WebView view, String url) {
        Intent intent;
        try {
            // An intent: URI encodes action, data, package and extras; a parse failure only shows
            // a toast.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            toast("Link sahi nahi hai.");
            return;
        }
        // The page cannot name an exact component or selector: both are cleared and BROWSABLE is
        // required, so only activities that accept browser links can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            // First try: the intent as parsed.
            startActivity(intent);
            return;
        } catch (Exception ignored) {
        }
        // Direct UPI intent may not match any UPI app; try the scheme-only route
        Uri d = intent.getData();
        // For upi: data, retry as a plain ACTION_VIEW, first limited to the named package, then
        // open to any app that handles upi:.
        if (d != null && "upi".equalsIgnoreCase(d.getScheme())) {
            try {
                Intent open = new Intent(Intent.ACTION_VIEW, d);
                if (intent.getPackage() != null) open.setPackage(intent.getPackage());
                startActivity(open);
                return;
            } catch (Exception ignored) {
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, d)); // any generic app
                return;
            } catch (Exception ignored) {
            }
        }
        // Next the link's browser_fallback_url, loaded in the same view and only when it is
        // http(s).
        String fb = intent.getStringExtra("browser_fallback_url");
        if (fb != null && (fb.startsWith("https://") || fb.startsWith("http://"))) {
            view.loadUrl(fb);
            return;
        }
        String pkg = intent.getPackage();
        if (pkg != null && !pkg.isEmpty()) {
            if (!openView("market://details?id=" + pkg, false)) {
                openView("https://play.google.com/store/apps/details?id=" + pkg, true);
            }
            return;
        }
        toast("Ye app phone me nahi mila.");
    }

    // ------------------------------------------------------------- fullscreen

    void exitFullscreen() {
        // Returns early when nothing is shown, so Back and onHideCustomView can both call it; the
        // callback runs after the view is removed so the page can leave fullscreen.
        if (fullView == null) return;
        root.removeView(fullView);
        fullView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (fullCb != null) fullCb.onCustomViewHidden();
        fullCb = null;
    }

    // --------------------------------------------------------------- popups

    void openPopup(Message resultMsg) {
        // Only one pop-up at a time: an existing one is destroyed before the new one is built.
        closePopup();

        popupBox = new FrameLayout(this);
        popupBox.setBackgroundColor(Color.WHITE);
        popup = makeWeb(true);
        popupBox.addView(popup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Close pill anchored bottom-right over the pop-up page.
        TextView close = new TextView(this);
        close.setText("✕  Band karein");
        close.setTextColor(Color.WHITE);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setTextSize(14);
        close.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xE60B6B3A);
        pill.setCornerRadius(dp(20));
        close.setBackground(pill);
        close.setOnClickListener(v -> closePopup());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, dp(14), dp(18));
        popupBox.addView(close, lp);

        root.addView(popupBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // The new WebView goes back to the engine through the transport in the message; sending
        // the message completes window.open and the opened page loads into popup.
        resultMsg.sendToTarget();
    }

    void closePopup() {
        // Fields are cleared before destroy so calls arriving afterwards (onCloseWindow, Back,
        // onDestroy) find no pop-up.
        WebView p = popup;
        if (p == null) return;
        root.removeView(popupBox);
        popup = null;
        popupBox = null;
        p.stopLoading();
        p.destroy();
    }

    void closePopupIfEmpty(WebView v) {
        // Acts only on the current pop-up; the main view is never closed here.
        if (v == null || v != popup) return;
        String u = v.getUrl();
        if (u == null || u.isEmpty() || u.startsWith("about:blank")) {
            // Posted to the next main-loop turn so the pop-up is not destroyed while its own
            // callback, such as shouldOverrideUrlLoading or the download listener, is still
            // running.
            ui.post(this::closePopup);
        }
    }

    // --------------------------------------------------------------- uploads

    /** Expands an input's accept="image/*,.pdf" list into MIME types. */
    static List<String> mimes(WebChromeClient.FileChooserParams p) {
        List<String> out = new ArrayList<>();
        if (p == null || p.getAcceptTypes() == null) return out;
        for (String raw : p.getAcceptTypes()) {
            if (raw == null) continue;
            for (String part : raw.split(",")) {
                part = part.trim().toLowerCase(Locale.ROOT);
                if (part.isEmpty()) continue;
                if (part.startsWith(".")) {
                    String m = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(part.substring(1));
                    if (m != null && !out.contains(m)) out.add(m);
                } else if (part.contains("/") && !out.contains(part)) {
                    out.add(part);
                }
            }
        }
        return out;
    }

    static boolean wantsImage(WebChromeClient.FileChooserParams p) {
        List<String> m = mimes(p);
        if (m.isEmpty()) return true;
        for (String s : m) if (s.startsWith("image/") || s.equals("*/*")) return true;
        return false;
    }

    boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    boolean camGranted() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    void openChooser() {
        // Reads the params saved by onShowFileChooser, so it can run again after the camera
        // permission answer.
        WebChromeClient.FileChooserParams p = fileParams;
        List<String> m = mimes(p);
        boolean multiple = p != null && p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (m.size() == 1) {
            pick.setType(m.get(0));
        } else {
            pick.setType("*/*");
            if (m.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, m.toArray(new String[0]));
        }
        if (multiple) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Cleared so a photo target from an earlier chooser is never matched in onActivityResult.
        camUri = null;
        camFile = null;

        // Live camera capture (photo) via our own CamProvider.
        Intent camera = null;
        // The camera is offered only when images are accepted, a camera exists and CAMERA is
        // already granted; the chooser itself never asks for permission.
        if (wantsImage(p) && hasCamera() && camGranted()) {
            try {
                // The content URI's path is the bare file name inside CamProvider.dir, under the
                // com.welvovo.app.cam authority.
                camFile = new File(CamProvider.dir(this), "cam_" + System.currentTimeMillis() + ".jpg");
                camUri = Uri.parse("content://com.welvovo.app.cam/" + camFile.getName());
                camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                camera.setClipData(ClipData.newRawUri("photo", camUri));
                // Explicitly grant the photo URI to every camera app that can take it.
                List<ResolveInfo> apps = getPackageManager()
                        .queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
                // No activity can take the capture intent, so the camera option is dropped.
                if (apps.isEmpty()) {
                    camera = null;
                } else {
                    for (ResolveInfo ri : apps) {
                        // Read and write access is granted to every package that resolves the
                        // capture intent, in addition to the intent flags and ClipData.
                        grantUriPermission(ri.activityInfo.packageName, camUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } catch (Exception e) {
                camera = null;
            }
        }

        Intent chooser;
        // With the input's capture attribute the camera opens directly instead of the chooser.
        if (camera != null && p != null && p.isCaptureEnabled()) {
            chooser = camera; // "capture" attribute -> camera first
        } else {
            chooser = Intent.createChooser(pick, "Photo / file chunein");
            if (camera != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
        }
        try {
            startActivityForResult(chooser, REQ_FILE);
        } catch (ActivityNotFoundException e) {
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = null;
            toast("Phone me file chunne wala app nahi mila.");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Only REQ_FILE is handled here; other codes go to the superclass.
        if (req != REQ_FILE) {
            super.onActivityResult(req, res, data);
            return;
        }
        Uri[] results = null;
        if (res == RESULT_OK) {
            List<Uri> got = new ArrayList<>();
            // Multi-select results arrive as ClipData; camUri entries are skipped here and added
            // below only when the photo file has bytes.
            if (data != null && data.getClipData() != null) {
                ClipData cd = data.getClipData();
                for (int i = 0; i < cd.getItemCount(); i++) {
                    Uri u = cd.getItemAt(i).getUri();
                    if (u != null && !u.equals(camUri)) got.add(u);
                }
            }
            if (got.isEmpty() && data != null && data.getData() != null
                    && !data.getData().equals(camUri)) {
                got.add(data.getData());
            }
            // Camera case: nothing was picked and the target file has content, so the result is
            // [camUri].
            if (got.isEmpty() && camFile != null && camFile.exists() && camFile.length() > 0) {
                got.add(camUri); // camera photo taken
            }
            if (!got.isEmpty()) results = got.toArray(new Uri[0]);
        }
        // On cancel or no result, an empty photo placeholder is deleted.
        if (results == null && camFile != null && camFile.exists() && camFile.length() == 0) {
            camFile.delete();
        }
        // Null tells the WebView the chooser was cancelled.
        if (fileCb != null) fileCb.onReceiveValue(results);
        fileCb = null;
    }

    // ------------------------------------------------------------- downloads

    void onDownload(WebView w, String url, String ua, String cd, String mime) {
        if (url == null) return;
        // blob: and data: URLs exist only inside the page: window.__umtSave is called if the page
        // defines it, with the URL JSON-quoted into the script and an empty name.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // Blob files live in the page, not downloadable by DownloadManager:
            // let the page's __umtSave stream the bytes through the bridge.
            w.evaluateJavascript("window.__umtSave&&window.__umtSave("
                    + JSONObject.quote(url) + ",'')", null);
            return;
        }
        // Name derived from the URL, Content-Disposition and MIME type.
        String name = URLUtil.guessFileName(url, cd, mime);

        // Wrapped so it can run now or later from onRequestPermissionsResult.
        Runnable go = () -> {
            try {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                if (mime != null && !mime.isEmpty()) r.setMimeType(mime);
                // The WebView's cookies and user agent are copied so the DownloadManager request
                // carries the same session.
                String c = CookieManager.getInstance().getCookie(url);
                if (c != null) r.addRequestHeader("Cookie", c);
                r.addRequestHeader("User-Agent", ua);
                r.setTitle(name);
                r.setDescription("STUDYAPP");
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saved as Download/STUDYAPP/<name> on shared storage.
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "STUDYAPP/" + name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                toast("Download shuru: " + name + " (notification me dekhein)");
            } catch (Exception e) {
                // If DownloadManager rejects the request, the URL is handed to an outside browser.
                openView(url, true);
            }
        };

        closePopupIfEmpty(w);
        // needStorage is only ever true below API 29.
        if (needStorage()) {
            afterStorage = go;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE_PERM);
        } else {
            go.run();
        }
    }

    boolean needStorage() {
        // From API 29 the code writes to Downloads through MediaStore or DownloadManager without
        // this permission; below it, the permission is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   != PackageManager.PERMISSION_GRANTED;
    }

    void finishSave(String id) {
        // Runs on the main thread after saveEnd; the entry is read without removal first so a
        // permission detour can retry with the same id.
        final File tmp;
        final String[] meta;
        synchronized (saveTmp) {
            tmp = saveTmp.get(id);
            meta = saveMeta.get(id);
        }
        if (tmp == null || meta == null) return;
        if (needStorage()) {
            // Retried with the same id once the storage permission is granted.
            afterStorage = () -> finishSave(id);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE_PERM);
            return;
        }
        // Removed before copying, so a repeated saveEnd for this id finds nothing and returns.
        synchronized (saveTmp) {
            saveTmp.remove(id);
            saveMeta.remove(id);
        }
        // Example: "application/pdf; charset=binary" becomes "application/pdf"; null or empty
        // becomes application/octet-stream.
        String mime = meta[1] == null || meta[1].isEmpty()
                ? "application/octet-stream" : meta[1].split(";")[0].trim();
        String name = cleanName(meta[0], mime);
        try {
            // A zero-byte temp file is treated as a failed save.
            if (tmp.length() == 0) throw new Exception("empty");
            String displayName;
            Uri saved;
            // API 29+: the MediaStore row stays IS_PENDING during the copy so other apps do not
            // see a partial file, and the flag is cleared afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/STUDYAPP");
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) throw new Exception("insert");
                try (InputStream in = new FileInputStream(tmp);
                     OutputStream out = cr.openOutputStream(u)) {
                    copy(in, out);
                }
                cv.clear();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                cr.update(u, cv, null, null);
                saved = u;
                displayName = name;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "STUDYAPP");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, name);
                int n = 1;
                // Avoids overwriting: if "notes.pdf" exists it tries "notes (1).pdf", then "notes
                // (2).pdf"; a name without a dot after the first character gets the suffix at the
                // end.
                while (out.exists()) {
                    int dot = name.lastIndexOf('.');
                    out = new File(dir, (dot > 0 ? name.substring(0, dot) : name)
                            + " (" + n++ + ")" + (dot > 0 ? name.substring(dot) : ""));
                }
                try (InputStream in = new FileInputStream(tmp);
                     OutputStream o = new FileOutputStream(out)) {
                    copy(in, o);
                }
                displayName = out.getName();
                // The dialog waits for the media scan to supply a content URI; the scan callback
                // is posted to the main thread, and the early return skips the direct call below
                // while finally still deletes tmp.
                MediaScannerConnection.scanFile(this, new String[]{out.getPath()},
                        new String[]{mime}, (p, u) -> ui.post(() -> saved(u, mime, displayName)));
                return;
            }
            saved(saved, mime, displayName);
        } catch (Exception e) {
            toast("File save nahi hui, dobara try karein.");
        } finally {
            // The temp file is deleted on success and failure alike, only after the copy has
            // finished.
            tmp.delete();
        }
    }

    void saved(Uri u, String mime, String name) {
        // The scan can finish after the activity starts closing; no dialog is shown then.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Download ho gaya ✓")
                .setMessage(name + "\n\nPhone ke Download / STUDYAPP folder me save hua hai.")
                .setPositiveButton("Kholein", (d, w) -> {
                    // u is null when the scan gave no URI; the open button then does nothing.
                    if (u == null) return;
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(u, mime);
                        // The read grant lets the chosen viewer open the MediaStore URI.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    } catch (Exception e) {
                        toast("Is file ko kholne wala app nahi mila (Files app me dekhein).");
                    }
                })
                .setNegativeButton("OK", null)
                .show();
    }

    static String cleanName(String name, String mime) {
        // Path separators, reserved characters and control characters become "_".
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // The tail is kept so the extension survives; a 200-character name keeps its last 120,
        // ending ".pdf".
        if (n.length() > 120) n = n.substring(n.length() - 120);
        // Empty or dot-leading names get a timestamp prefix: ".pdf" becomes
        // "STUDYAPP_<millis>.pdf".
        if (n.isEmpty() || n.startsWith(".")) n = "STUDYAPP_" + System.currentTimeMillis() + n;
        // No dot after the first character means no extension, so one comes from the MIME type:
        // "report" with application/pdf becomes "report.pdf"; an unknown MIME leaves the name
        // unchanged.
        if (n.lastIndexOf('.') < 1) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null) n += "." + ext;
        }
        return n;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns 0 or -1; the callers own and close both streams.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    // ----------------------------------------------------------------- print

    void doPrint() {
        // Prints the pop-up when one is open, otherwise the main page; the millisecond timestamp
        // keeps job names distinct.
        WebView w = popup == null ? web : popup;
        try {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            String job = "STUDYAPP " + System.currentTimeMillis();
            pm.print(job, w.createPrintDocumentAdapter(job), new PrintAttributes.Builder().build());
        } catch (Exception e) {
            toast("Print nahi khula.");
        }
    }

    // ------------------------------------------------------------ permissions

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // Each request asks for a single permission, so only the first result is read.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (req == REQ_CAM_PERM) {
            // The chooser opens whatever the answer; openChooser checks camGranted again to decide
            // whether the camera is included.
            if (fileCb != null) openChooser(); // open it even without camera
        } else if (req == REQ_WEBCAM_PERM) {
            if (pendingWebPerm != null) {
                if (granted) {
                    pendingWebPerm.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    pendingWebPerm.deny();
                }
                pendingWebPerm = null;
            }
        } else if (req == REQ_STORAGE_PERM) {
            // Cleared before running so the runnable can set it again, as finishSave does when
            // permission is still missing.
            Runnable r = afterStorage;
            afterStorage = null;
            if (granted && r != null) r.run();
            else if (!granted) toast("Storage permission ke bina file save nahi hogi.");
        }
    }

    // ---------------------------------------------------------------- views

    View makeSplash() {
        // Splash built in code with logo, title and spinner on white.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        // The logo is looked up by name at run time; it stays blank when the drawable is absent.
        int resId = getResources().getIdentifier("splash_logo", "drawable", getPackageName());
        if (resId != 0) logo.setImageResource(resId);
        ll.addView(logo, new LinearLayout.LayoutParams(dp(120), dp(120)));

        TextView t = new TextView(this);
        t.setText("STUDYAPP");
        t.setTextColor(0xFF0B6B3A);
        t.setTextSize(24);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(14), 0, dp(18));
        ll.addView(t);

        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(0xFF0B8A4A));
        ll.addView(spin, new LinearLayout.LayoutParams(dp(34), dp(34)));
        return ll;
    }

    void hideSplash() {
        // The field is cleared first so the timer, progress, finish and error calls fade it only
        // once.
        if (splash == null) return;
        View s = splash;
        splash = null;
        // Removed from root only after the 250 ms fade ends.
        s.animate().alpha(0f).setDuration(250)
                .withEndAction(() -> root.removeView(s)).start();
        // plain white window background from now on
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    View makeErrorView() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setPadding(dp(30), dp(30), dp(30), dp(30));
        // Clickable so taps are caught here instead of reaching the WebView underneath.
        ll.setClickable(true);

        ImageView logo = new ImageView(this);
        int resId = getResources().getIdentifier("splash_logo", "drawable", getPackageName());
        if (resId != 0) logo.setImageResource(resId);
        ll.addView(logo, new LinearLayout.LayoutParams(dp(90), dp(90)));

        TextView t1 = new TextView(this);
        t1.setText("Internet connection nahi mila");
        t1.setTextSize(19);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setTextColor(0xFF1F2937);
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(0, dp(18), 0, dp(6));
        ll.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText("Mobile data ya WiFi chalu karke dobara try karein.");
        t2.setTextColor(0xFF6B7280);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, 0, 0, dp(18));
        ll.addView(t2);

        Button b = new Button(this);
        b.setText("Dobara try karein");
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B8A4A);
        bg.setCornerRadius(dp(12));
        b.setBackground(bg);
        b.setPadding(dp(26), 0, dp(26), 0);
        b.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            String u = web.getUrl();
            // When the URL is empty, about: or data:, reloading would not fetch the site, so HOME
            // is loaded instead.
            if (u == null || u.isEmpty() || u.startsWith("about:") || u.startsWith("data:")) {
                web.loadUrl(HOME);
            } else {
                web.reload();
            }
        });
        ll.addView(b, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        return ll;
    }

    void showError() {
        // Marks the failure so onPageFinished and progress callbacks for the same load keep the
        // panel up; onPageStarted clears it on the next load.
        mainFailed = true;
        hideSplash();
        bar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------- lifecycle

    @Override
    public void onBackPressed() {
        // Order: leave fullscreen, then pop-up history or close, then error panel with history,
        // then main history, then a two-press exit. Example: presses at 0 ms and 1500 ms exit; a
        // second press at 2500 ms only shows the toast again and restarts the window.
        if (fullView != null) {
            exitFullscreen();
        } else if (popup != null) {
            if (popup.canGoBack()) popup.goBack();
            else closePopup();
        } else if (errorView.getVisibility() == View.VISIBLE && web.canGoBack()) {
            errorView.setVisibility(View.GONE);
            web.goBack();
        } else if (web.canGoBack()) {
            web.goBack(); // in-app navigation (web history)
        } else if (System.currentTimeMillis() - lastBack < 2000) {
            super.onBackPressed();
        } else {
            lastBack = System.currentTimeMillis();
            toast("App band karne ke liye dobara Back dabayein");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the main view's history is saved for onCreate to restore; a pop-up is not kept.
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage so the session survives the process being killed.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The pop-up goes first, then the main view is detached before it is destroyed.
        closePopup();
        if (web != null) {
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    // ============================================================= bridge (JS)

    class Bridge {
        /**
         * Page scripts call these methods as window.UMTApp.*; they run on a WebView thread, not
         * the UI thread, which is why UI work is posted to ui.
         */
        final WebView owner;
        /**
         * Set per page by onPageStarted on the UI thread and read on the bridge thread, hence
         * volatile; saveStart and print refuse while it is false.
         */
        volatile boolean ok = true;

        Bridge(WebView w) { owner = w; }

        @JavascriptInterface
        public String saveStart(String name, String mime) {
            // An empty string tells the page the save could not start.
            if (!ok) return "";
            try {
                // A random id names the temp file in cache/dl and keys both maps.
                String id = UUID.randomUUID().toString();
                File dir = new File(getCacheDir(), "dl");
                if (!dir.exists()) dir.mkdirs();
                File tmp = new File(dir, id);
                // An empty file is created so chunks can be appended.
                new FileOutputStream(tmp).close();
                synchronized (saveTmp) {
                    saveTmp.put(id, tmp);
                    saveMeta.put(id, new String[]{name, mime});
                }
                return id;
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void saveChunk(String id, String base64) {
            File tmp;
            // Unknown or already finished ids are ignored.
            synchronized (saveTmp) { tmp = saveTmp.get(id); }
            if (tmp == null) return;
            // Append mode: chunks must arrive in order, and each string is decoded separately, so
            // every chunk must be complete base64 on its own.
            try (FileOutputStream out = new FileOutputStream(tmp, true)) {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            } catch (Exception e) {
                // A decode or write error cancels the whole save and removes its temp file.
                saveFail(id);
            }
        }

        @JavascriptInterface
        public void saveEnd(String id) {
            // finishSave uses activity APIs and dialogs, so it is posted to the main thread.
            ui.post(() -> finishSave(id));
        }

        @JavascriptInterface
        public void saveFail(String id) {
            File tmp;
            synchronized (saveTmp) {
                // Removes and deletes the temp file; a repeated call finds nothing to delete but
                // still shows the toast.
                tmp = saveTmp.remove(id);
                saveMeta.remove(id);
            }
            if (tmp != null) tmp.delete();
            ui.post(() -> toast("Download nahi hua, dobara try karein."));
        }

        @JavascriptInterface
        public void print() {
            if (ok) ui.post(MainActivity.this::doPrint);
        }

        @JavascriptInterface
        public void share(String title, String text, String url) {
            ui.post(() -> {
                String body = ((text == null ? "" : text)
                        + (url == null || url.isEmpty() ? "" : "\n" + url)).trim();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                if (title != null && !title.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, title);
                i.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(i, "Share karein"));
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void copy(String text) {
            ui.post(() -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("STUDYAPP", text));
                toast("Copy ho gaya");
            });
        }

        @JavascriptInterface
        public void toast(String s) {
            // This method shadows the activity's toast, so the call is qualified with
            // MainActivity.this.
            ui.post(() -> MainActivity.this.toast(s));
        }

        @JavascriptInterface
        public String version() { return "1.0"; }
    }

    // ========================================================= webview client

    class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Both overloads route through handleUrl; the String form serves older WebView
            // versions.
            return handleUrl(v, r.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String u) {
            return handleUrl(v, u);
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap icon) {
            // Only our own pages (or blank popups) may start saves or print
            // through the JS bridge.
            Object tag = v.getTag();
            // Bridge saves and print are enabled only for isOurs pages and about:blank (a new
            // pop-up); on any other host saveStart returns "" and print is ignored.
            if (tag instanceof Bridge) {
                ((Bridge) tag).ok = isOurs(url) || (url != null && url.startsWith("about:blank"));
            }
            // Only the main view drives the progress bar and error state.
            if (v == web) {
                mainFailed = false;
                bar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageCommitVisible(WebView v, String url) {
            // Injects as soon as the new page is drawn; onPageFinished injects again.
            inject(v); // inject as soon as the new page becomes visible
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            inject(v);
            // Cookies are persisted after every page.
            CookieManager.getInstance().flush();
            if (v == web) {
                bar.setVisibility(View.GONE);
                // A page that finishes after an error keeps the error panel up.
                if (!mainFailed) {
                    errorView.setVisibility(View.GONE);
                    hideSplash();
                }
            }
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures of the main view show the panel; subresource and pop-up
            // errors are ignored.
            if (v == web && r.isForMainFrame()) showError();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
            // The legacy callback has no main-frame flag, so the failing URL is compared with the
            // view's current URL.
            if (v == web && failingUrl != null && failingUrl.equals(v.getUrl())) showError();
        }
    }

    // ========================================================= chrome client

    class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int p) {
            // The bar hides at 100; the splash is removed once progress reaches 80 unless the load
            // failed.
            if (v == web) {
                bar.setProgress(p);
                bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                if (p >= 80 && !mainFailed) hideSplash(); // page mostly loaded
            }
        }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                         WebChromeClient.FileChooserParams p) {
            // An earlier pending callback is answered with null first so it is not left waiting.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            fileParams = p;
            // Asks for CAMERA once; returning true promises that cb gets a value, delivered after
            // the permission answer through openChooser.
            if (wantsImage(p) && hasCamera() && !camGranted() && !camAsked) {
                camAsked = true; // ask once; the chooser opens either way
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_PERM);
                return true;
            }
            openChooser();
            return true;
        }

        /**
         * Window open requests: a link tapped by the user loads in the
         * current WebView (unless it goes to another app); everything else
         * becomes an in-app pop-up WebView.
         */
        @Override
        public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
            // Decides between loading in place and a pop-up from what the user tapped.
            WebView.HitTestResult hit = v.getHitTestResult();
            int type = hit == null ? WebView.HitTestResult.UNKNOWN_TYPE : hit.getType();
            if (user && (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                // The href is read from the message data right after the request; when no url is
                // there the call falls through to a pop-up.
                Message asyncHref = ui.obtainMessage();
                v.requestFocusNodeHref(asyncHref);
                String link = asyncHref.getData() == null ? null
                        : asyncHref.getData().getString("url");
                if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                    // A tapped http(s) link goes to an outside app through handleUrl or loads in
                    // this view; returning false declines the new window.
                    if (!handleUrl(v, link)) v.loadUrl(link);
                    return false;
                }
            }
            // Everything else, such as scripted window.open or non-http links, gets an in-app
            // pop-up.
            openPopup(msg);
            return true;
        }

        @Override
        public void onCloseWindow(WebView w) {
            // Handles window.close from the pop-up page.
            if (w == popup) closePopup();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only RESOURCE_VIDEO_CAPTURE is ever granted, and only to isOurs origins; a request
            // without video, or from any other origin, is denied, and an allowed request that also
            // asks for audio gets video alone.
            boolean camera = false;
            for (String r : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) camera = true;
            }
            // Live webcam: our pages only.
            if (camera && isOurs(request.getOrigin().toString())) {
                if (camGranted()) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    // Kept until onRequestPermissionsResult grants or denies it.
                    pendingWebPerm = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQ_WEBCAM_PERM);
                }
            } else {
                request.deny();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            // A second fullscreen view while one is shown is refused at once.
            if (fullView != null) {
                cb.onCustomViewHidden();
                return;
            }
            fullView = view;
            fullCb = cb;
            view.setBackgroundColor(Color.BLACK);
            // Added to root above every other layer on a black background.
            root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }
    }

    // --------------------------------------------------------------- helpers

    int dp(int v) {
        // Example: density 2.75 gives dp(4) = (int)(11 + 0.5) = 11 and dp(14) = (int)(38.5 + 0.5)
        // = 39.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    String readAsset(String name) {
        // Lines are rejoined with '\n'; a missing or unreadable asset yields "".
        try (InputStream in = getAssets().open(name);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
