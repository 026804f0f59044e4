/*
 * Hosts one WebView for the native side and turns its activity into reports. configure() reads a
 * fixed wire record of page source, scripts, flags, navigation grants, download directory and
 * headers, applies the settings, and reloads only when something loadable changed. The Client
 * callbacks enforce the host and scheme grant on main-frame navigation, give each new document a
 * fresh bridge token, inject the configured scripts and report page states. Page posts come in
 * through Bridge and are checked against that token. Downloads are split by scheme and report JSON
 * states on the main thread. Once destroy() sets the volatile flag, every later report is dropped.
 */
package dev.oneo.nsgo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android web view node: one WebView with its page bridge, navigation policy and downloads.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
final class WebNode {

    /** The name the web view's post() call arrives on. */
    static final String INTERFACE = "nsgo";

    /** The domain of WebViewClient errors. */
    static final String ERROR_DOMAIN = "android.webkit.WebViewClient";

    /** The name the page's blob: answers arrive on. */
    private static final String BLOBS = "nsgoBlobs";

    /**
     * Where the node reports its events.
     */
    interface Reporter {

        /** An event with the pre-encoded data. */
        void report(int what, String data, Navigation navigation);

        /** A navigation or load error. */
        void error(String message, Navigation navigation, String domain, int code);

        /** A post() carrying the data. */
        void message(String body, String pageUrl);

        /** A download's state, encoded as JSON. */
        void download(String payload);

        /** Ask for Android permissions and answer whether they were granted. */
        void askPermissions(String[] permissions, Consumer<Boolean> granted);
    }

    /** The navigation states the node hands back. */
    static final class Navigation {
        /**
         * Never null when built by state(), which turns a null URL or title into an empty string.
         * The error paths build it with the failing URL, an empty title and all three flags false.
         */
        final String url;
        final String title;
        final boolean loading;
        final boolean canGoBack;
        final boolean canGoForward;

        Navigation(String url, String title, boolean loading, boolean canGoBack, boolean canGoForward) {
            this.url = url;
            this.title = title;
            this.loading = loading;
            this.canGoBack = canGoBack;
            this.canGoForward = canGoForward;
        }
    }

    /** The web view. */
    final WebView view;

    // Navigation and error reports come straight from the WebViewClient callbacks. Download and
    // message reports are first posted to the main looper.
    private final Reporter reporter;

    /** The current page's bridge token and URL, or null. Swapped per page. */
    private volatile Page page;
    // Brings work from JavaScript-interface calls and download pool threads back to the main
    // thread, so blob answers are removed on the same thread that the WebView callbacks use to add
    // and clear them.
    private final Handler ui = new Handler(Looper.getMainLooper());

    // The loaded state; a configuration reloads only when it changes.
    private boolean configured;
    // These start empty, and the configured flag forces the first load anyway. Later configure()
    // calls compare the incoming values with them.
    private String src = "";
    private String html = "";
    private String baseURL = "";
    private String injected = "";
    private String injectedBefore = "";
    // Holds the effective agent, including any app suffix, so a repeated configure() with the same
    // inputs skips setUserAgentString.
    private String userAgent = "";
    // Sent with loadUrl and copied into each http(s) download. A change counts as loadable and
    // triggers a reload.
    private Map<String, String> headers = new HashMap<>();
    // Follows the capability's scroll: off pins the content view-port.
    // Stored so a change takes effect without a reload.
    private boolean noScroll;
    private boolean incognito;
    // It is also the chrome client. It is told to leave on every load and page start, and to close
    // on destroy.
    private final WebMedia media;
    /** The download directory; empty ignores downloads. */
    private String downloadDir = "";
    /** Pending page blob answers, keyed by a one-shot token. */
    private final Map<String, BlobAnswer> blobs = new HashMap<>();
    /** The HTTP(S) transfers that destroy() cancels. */
    private final WebDownload.Tracker activeDownloads = new WebDownload.Tracker();
    // Volatile because download pool threads, the main thread and JavaScript-interface calls all
    // read it. Every report path checks it.
    private volatile boolean destroyed;
    /** Part of every download identifier. */
    private static final AtomicLong DOWNLOAD_SERIAL = new AtomicLong();
    /** A small pool of daemon threads for downloads. */
    private static final ExecutorService DOWNLOADS =
            Executors.newFixedThreadPool(3, runnable -> {
                // All downloads share these three threads, so a fourth transfer waits in the
                // pool's queue. Daemon threads do not hold the process open.
                Thread thread = new Thread(runnable, "nsgo-web-downloads");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Whether main-frame navigation is limited to the granted hosts and schemes.
     */
    private boolean restricted;
    // A host entry is "*", an exact host, or "*." plus a suffix, compared in lower case. Schemes
    // are already lower-cased when configure() parses them.
    private String[] hosts = new String[0];
    private String[] schemes = new String[0];

    /** The view's theme, switched between the dark and light device-default styles. */
    private final ContextThemeWrapper themed;

    // The view is assigned before media is built, because media's permission check reads the
    // view's context.
    WebNode(Context host, Reporter reporter) {
        this.reporter = reporter;
        // The device-default dark theme.
        themed = new ContextThemeWrapper(host, 16974121);
        // Built on the themed wrapper, so appearance() can restyle the view later by changing that
        // wrapper's theme.
        view = new WebView(themed);
        media = new WebMedia(permission ->
                view.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED,
                reporter::askPermissions);
        // On by default. The first configure() turns it off again when incognito is set.
        view.getSettings().setDomStorageEnabled(true);
        // Registered before any page loads. bridge() then wraps this raw interface in a
        // postMessage object that adds the page token.
        view.addJavascriptInterface(new Bridge(), INTERFACE);
        view.addJavascriptInterface(new Blobs(), BLOBS);
        view.setWebViewClient(new Client());
        view.setWebChromeClient(media);
        // The WebView hands every download it sees to download(), which does nothing without a
        // download directory.
        view.setDownloadListener(this::download);
        // Keep the parent from taking the touches; with scrolling off, swallow the moves.
        view.setOnTouchListener((v, event) -> {
            // On each new gesture, ancestors are asked not to intercept, so a scrolling parent
            // cannot take the touches from the page.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            // Returning true consumes the event. With noScroll on, every move is swallowed and the
            // content never scrolls, while down, up and click events still reach the page.
            return noScroll && event.getActionMasked() == MotionEvent.ACTION_MOVE;
        });
    }

    /** Follow the capability's appearance: day, night, or with the system. */
    void appearance(boolean dark, boolean explicit) {
        // The theme styles the view's scrollbars and framework-made UI.
        int style = dark ? 16974121 : 16974124;
        // The second argument, true, forces the style's attributes over those already in the
        // theme.
        themed.getTheme().applyStyle(style, true);
        // From API 33 on, the configuration is re-dispatched so the content follows the new theme.
        // On API 29 to 32, force dark is used: not explicit gives AUTO, explicit dark gives ON and
        // explicit light gives OFF. Below API 29 nothing changes.
        if (Build.VERSION.SDK_INT >= 33) view.dispatchConfigurationChanged(view.getResources().getConfiguration());
        else if (Build.VERSION.SDK_INT >= 29)
            view.getSettings().setForceDark(!explicit ? WebSettings.FORCE_DARK_AUTO
                    : dark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
    }

    /** Replaces window.nsgo with a postMessage wrapper that sends the page's token along. */
    private static String bridge(String page) {
        // Takes the raw interface, or the raw interface held under a previous wrapper's read-only
        // "interface" property, so running it twice still wraps the real interface. The token is
        // embedded as a JSON-quoted string literal. If no post() is found, window.nsgo is left as
        // it was.
        return "(function (b, t) { var n = b && (b.post ? b : b.interface); if (!n || !n.post) return; "
                + "var bridge = { postMessage: function (data) { n.post(t, String(data)); } }; "
                + "Object.defineProperty(bridge, 'interface', { value: n }); "
                + "window.nsgo = bridge; "
                + "})(window.nsgo, " + JSONObject.quote(page) + ");";
    }

    /** Whether the grant allows navigating to the url. */
    boolean navigable(String url) {
        // Without the restriction flag, every URL is allowed, including schemes the switch below
        // would refuse.
        if (!restricted) return true;
        Uri uri = Uri.parse(url);
        // A missing scheme becomes "" and falls to the default case, which refuses it.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https":
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
                // A trailing dot is stripped, so "docs.example.org." compares as
                // "docs.example.org".
                if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
                for (String granted : hosts) {
                    granted = granted.toLowerCase(java.util.Locale.ROOT);
                    // For example, "*.example.org" becomes the suffix ".example.org". That matches
                    // "a.example.org" but not "example.org" itself, which needs its own exact
                    // entry.
                    if (granted.equals("*") || granted.equals(host)
                            || granted.startsWith("*.") && host.endsWith(granted.substring(1)))
                        return true;
                }
                return false;
            case "about":
            case "data":
            case "blob":
                // These schemes are allowed only when listed by name. Entries were lower-cased
                // when the list was parsed.
                for (String granted : schemes) if (granted.equals(scheme)) return true;
                return false;
            default:
                // Every other scheme, such as file: or javascript:, is refused when restricted.
                return false;
        }
    }

    /** Handles a download the web view hands over; ignored without a download directory. */
    private void download(String url, String userAgent, String disposition,
                          String mime, long size) {
        if (downloadDir.isEmpty() || destroyed) return;
        // The millisecond time in base 36, a dash, and a process-wide serial in base 36. The
        // serial keeps two downloads in the same millisecond distinct; serial 35, for instance,
        // becomes "z". The id also names the download's subdirectory.
        String downloadId = Long.toString(System.currentTimeMillis(), 36)
                + "-" + Long.toString(DOWNLOAD_SERIAL.incrementAndGet(), 36);
        String scheme = WebDownload.schemeOf(url);
        // Read once here because the data: naming and blob: reading both need page scripts.
        boolean javascript = view.getSettings().getJavaScriptEnabled();
        switch (scheme) {
            case "http": case "https":
                String name = downloadName(url, disposition, mime);
                // start() has already reported the download as started, or as failed when it
                // returns null.
                File trusted = start(downloadId, url, name);
                if (trusted == null) return;
                // Source, headers and page URL are captured on this thread before the task runs on
                // a pool thread, so a later configure() cannot change what this transfer uses.
                String policySource = src;
                HashMap<String, String> requestHeaders = new HashMap<>(headers);
                String requestOrigin = Objects.toString(view.getUrl(), "");
                DOWNLOADS.execute(() -> fetchDownload(downloadId, url, policySource,
                        requestHeaders, userAgent, requestOrigin, trusted));
                break;

            case "data":
                // Without JavaScript, no recorded anchor name can be read, so the file is named
                // from its type alone.
                if (!javascript) {
                    saveData(downloadId, url, "", mime);
                    break;
                }
                // Looks up the name the DOWNLOAD_NAMES hooks recorded for this URL. The result
                // comes back JSON-encoded and is decoded by unquote(); a missing name becomes "".
                view.evaluateJavascript("(window.__nsgoDownloadNames && "
                                + "window.__nsgoDownloadNames.get(" + JSONObject.quote(url) + ")) "
                                + "|| ''",
                        raw -> saveData(downloadId, url, unquote(raw), mime));
                break;

            case "blob":
                if (!javascript) {
                    // The blob's bytes exist only inside the page, so without JavaScript the
                    // download fails at once.
                    fail(downloadId, url, localName("", mime),
                            "A blob: download needs the page's JavaScript to read it.");
                    break;
                }
                saveBlob(downloadId, url, mime);
                break;

            default:
                // Other schemes are reported failed under the name guessed from the URL,
                // disposition and type.
                fail(downloadId, url, downloadName(url, disposition, mime),
                        "The web view does not save " + scheme + ": downloads.");
        }
    }

    /** Creates the download's own directory and reports the download started, or failed. */
    private File start(String downloadId, String url, String name) {
        // Each download gets its own subdirectory named by its id, so two downloads of the same
        // file name never collide.
        File directory = new File(downloadDir, downloadId);
        // Fails when the directory did not exist and mkdirs() failed, or when the path exists but
        // is not a directory; && binds before ||.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            reportDownload(downloadId, url, name, new File(directory, name).getPath(), 2, 0,
                    "Cannot create the download directory.");
            return null;
        }
        File file = new File(directory, name);
        reportDownload(downloadId, url, name, file.getPath(), 0, 0, "");
        return file;
    }

    /** Reports a download that failed before its file was made. */
    private void fail(String downloadId, String url, String name, String message) {
        // Only builds the path for the report. Nothing is created on disk.
        File destination = new File(new File(downloadDir, downloadId), name);
        reportDownload(downloadId, url, name, destination.getPath(), 2, 0, message);
    }

    /** Decodes and saves a data: download. */
    private void saveData(String downloadId, String url, String suggested, String android) {
        // This can run from an evaluateJavascript callback that arrives after destroy().
        if (destroyed) return;
        String parsed = WebDownload.dataType(url);
        // The type written in the data: URL wins over the one the WebView passed. The Android type
        // is used only when the URL names none.
        String name = localName(suggested, parsed.isEmpty() ? android : parsed);
        File file = start(downloadId, url, name);
        if (file == null) return;
        DOWNLOADS.execute(() -> {
            try {
                // Decoding runs on a pool thread. OutOfMemoryError is caught because the whole
                // payload is decoded into memory.
                save(downloadId, url, file, WebDownload.decodeDataURL(url));
            } catch (IOException | IllegalArgumentException | OutOfMemoryError failure) {
                failed(downloadId, url, file, 0, WebDownload.errorMessage(failure));
            }
        });
    }

    /** Asks the page to read its blob: URL and answer through the blob interface. */
    private void saveBlob(String downloadId, String url, String android) {
        // A random one-shot token ties the page's answer to this request. Blobs removes it on the
        // first answer, and a page change answers it with an error.
        String token = java.util.UUID.randomUUID().toString();
        // Runs on the main thread, either posted from Blobs or called directly by onPageStarted
        // with null data.
        blobs.put(token, (data, suggested, type, error) -> {
            String name = localName(suggested, type == null || type.isEmpty() ? android : type);
            // Null data or a non-empty error reports a failure, using the page's error text when
            // it gave one.
            if (data == null || error != null && !error.isEmpty()) {
                fail(downloadId, url, name, error == null || error.isEmpty()
                        ? "The page did not read the blob." : error);
            } else {
                File file = start(downloadId, url, name);
                if (file == null) return;
                DOWNLOADS.execute(() -> {
                    try {
                        save(downloadId, url, file, WebDownload.decodeBase64(data));
                    } catch (IllegalArgumentException | OutOfMemoryError failure) {
                        failed(downloadId, url, file, 0, WebDownload.errorMessage(failure));
                    }
                });
            }
        });
        // The page prefers the recorded anchor name, then the blob's own name. It uses a blob the
        // recorder kept for this URL and deletes that entry, which keeps a revoked object URL
        // readable; otherwise it fetches the URL. FileReader yields a data URL, and everything
        // after its first comma is sent back as base64. Failures answer with null data and the
        // error text.
        view.evaluateJavascript("(function (url, token) { var names = window.__nsgoDownloadNames, "
                + "name = (names && names.get(url)) || ''; var answer = function (data, blob, error) { "
                + "window.nsgoBlobs.answer(token, data, name || (blob && blob.name) || '', "
                + "(blob && blob.type) || '', error); }; var kept = window.__nsgoDownloadBlobs, "
                + "held = kept && kept.get(url); if (kept) kept.delete(url); "
                + "(held ? Promise.resolve(held) : fetch(url).then(function (r) { return r.blob(); })).then(function (blob) { "
                + " var reader = new FileReader(); "
                + " reader.onload = function () { var s = String(reader.result); "
                + "answer(s.slice(s.indexOf(',') + 1), blob, ''); }; "
                + " reader.onerror = function () { "
                + "answer(null, blob, String(reader.error)); }; "
                + " reader.readAsDataURL(blob); "
                + "}).catch(function (e) { answer(null, null, String(e)); });"
                + "})(" + JSONObject.quote(url) + ", " + JSONObject.quote(token) + ");", null);
    }

    /** Decode evaluateJavascript's single JSON string result. */
    private static String unquote(String raw) {
        // evaluateJavascript returns JSON text. Results such as null, numbers or objects give "".
        // A string such as "\"a.pdf\"" is wrapped as an array and parsed, giving a.pdf.
        if (raw == null || !raw.startsWith("\"")) return "";
        try {
            return new JSONArray("[" + raw + "]").getString(0);
        } catch (JSONException ignored) {
            return "";
        }
    }

    /** A sanitized file name guessed from the URL, disposition and type. */
    private static String downloadName(String url, String disposition, String mime) {
        // URLUtil guesses from the disposition, URL and type. The guess is then sanitized before
        // it becomes a file name.
        return WebDownload.sanitizeName(URLUtil.guessFileName(url, disposition, mime));
    }

    /** A file name from the page's suggestion and the type's extension. */
    private static String localName(String suggested, String mime) {
        // A null type gives a null extension. The type is lower-cased because the lookup is
        // case-sensitive.
        String extension = mime == null ? null : MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime.toLowerCase(java.util.Locale.ROOT));
        return WebDownload.localName(suggested, extension);
    }

    /** Fetches an http(s) download into a staging file beside its destination. */
    private void fetchDownload(String downloadId, String url, String policySource,
                               java.util.Map<String, String> headers, String userAgent,
                               String requestOrigin, File destination) {
        // The hidden ".name.part" file sits beside the destination, so finishing is a rename
        // within one directory.
        File partial = new File(destination.getParentFile(), "." + destination.getName() + ".part");
        try {
            // A negative count produces no report here. Success is reported only for a count of
            // zero or more.
            long bytes = WebDownload.fetch(url, policySource, headers, userAgent, requestOrigin,
                    cookieUrl -> CookieManager.getInstance().getCookie(cookieUrl),
                    partial, destination, activeDownloads);
            if (bytes >= 0) reportDownload(downloadId, url, destination.getName(),
                    destination.getPath(), 1, bytes, "");
        } catch (IOException | RuntimeException failure) {
            // RuntimeException is caught too, so a failure on the pool thread still reaches the
            // reporter as a failed state.
            failed(downloadId, url, destination, 0, WebDownload.errorMessage(failure));
        }
    }

    /** Writes decoded bytes to a staging file and moves it into place. */
    private void save(String downloadId, String url, File destination, byte[] bytes) {
        // The same hidden staging name as an http(s) transfer uses.
        File partial = new File(destination.getParentFile(), "." + destination.getName() + ".part");
        try {
            try (OutputStream stream = new FileOutputStream(partial)) {
                stream.write(bytes);
            }
            // After a successful rename the staging file is gone. The delete in finally then only
            // cleans up after a failure or after a destroy that skipped the rename.
            finish(downloadId, url, partial, destination, bytes.length);
        } catch (IOException failure) {
            failed(downloadId, url, destination, 0, WebDownload.errorMessage(failure));
        } finally {
            partial.delete();
        }
    }

    /** Moves the staging file into place and reports the download done, unless destroyed. */
    private void finish(String downloadId, String url, File partial, File destination, long bytes) throws IOException {
        // After destroy nothing is renamed or reported, and save() deletes the staging file.
        if (destroyed) return;
        // A failed rename becomes an IOException, which save() reports as a failed state.
        if (!partial.renameTo(destination)) throw new IOException("Cannot finish the download.");
        reportDownload(downloadId, url, destination.getName(), destination.getPath(), 1, bytes, "");
    }

    /** Reports a download as failed. */
    private void failed(String downloadId, String url, File destination, long bytes, String reason) {
        reportDownload(downloadId, url, destination.getName(), destination.getPath(), 2, bytes, reason);
    }

    /** Builds the download's JSON payload on any thread and hands it to the reporter on the UI thread. */
    private void reportDownload(String downloadId, String url, String filename, String path,
                                int status, long bytes, String reason) {
        // Checked here and again inside the post, because destroy() can run between building the
        // payload and delivering it.
        if (destroyed) return;
        try {
            JSONObject object = new JSONObject();
            // Callers use 0 for started, 1 for done and 2 for failed.
            object.put("state", status);
            object.put("id", downloadId);
            object.put("url", url);
            object.put("filename", filename);
            object.put("path", path);
            object.put("bytes", bytes);
            object.put("message", reason);
            // Built on the calling thread and serialized on the main thread, only if the node is
            // still alive then.
            ui.post(() -> {
                if (!destroyed) reporter.download(object.toString());
            });
        } catch (JSONException impossible) {
            // The keys are literal and no value is a non-finite double, so put() cannot throw
            // here.
            throw new AssertionError(impossible);
        }
    }

    // Takes the title and back/forward state from the view at call time, then sends the same
    // snapshot twice: once under the given type and once under 28.
    private void state(int type, String url, boolean loading) {
        Navigation navigation = new Navigation(
                url != null ? url : "", Objects.toString(view.getTitle(), ""),
                loading, view.canGoBack(), view.canGoForward());
        reporter.report(type, "", navigation);
        reporter.report(Protocol.EVENT_NAVIGATION_STATE_CHANGE, "", navigation);
    }

    /**
     * Apply the configuration and load when anything loadable changed.
     */
    void configure(DataInputStream wire) throws IOException {
        // The field order is fixed and must match the writer: seven strings, one flag byte, the
        // host and scheme lists, the download directory, an int header count, then that many
        // name/value pairs.
        String newSrc = Protocol.readString(wire);
        String newHtml = Protocol.readString(wire);
        String newBase = Protocol.readString(wire);
        String newInjected = Protocol.readString(wire);
        String newInjectedBefore = Protocol.readString(wire);
        String newUserAgent = Protocol.readString(wire);
        String appUserAgent = Protocol.readString(wire);
        int flags = wire.readUnsignedByte();
        boolean newNoScroll = Protocol.flag(flags, 0);
        boolean newNoJavaScript = Protocol.flag(flags, 1);
        // Applied at once, without a reload, so it bounds the next main-frame navigation.
        restricted = Protocol.flag(flags, 2);
        boolean newIncognito = Protocol.flag(flags, 3);
        boolean captureAudio = Protocol.flag(flags, 4);
        boolean captureVideo = Protocol.flag(flags, 5);
        boolean builtInZoom = Protocol.flag(flags, 6);
        // Bit 1 for audio and bit 2 for video, so both together pass 3.
        media.configure((captureAudio ? 1 : 0) | (captureVideo ? 2 : 0));
        String hostList = Protocol.readString(wire).trim();
        // Split on runs of spaces after trimming, so "a.org  *.b.org" gives two entries. An empty
        // list combined with the restriction flag refuses every http(s) host.
        hosts = hostList.isEmpty() ? new String[0] : hostList.split(" +");
        String schemeList = Protocol.readString(wire).trim().toLowerCase(java.util.Locale.ROOT);
        schemes = schemeList.isEmpty() ? new String[0] : schemeList.split(" +");
        downloadDir = Protocol.readString(wire);
        // A negative count reads no pairs. If a name repeats, the later value replaces the earlier
        // one.
        int headerCount = wire.readInt();
        Map<String, String> newHeaders = new HashMap<>();
        for (int i = 0; i < headerCount; i++)
            newHeaders.put(Protocol.readString(wire), Protocol.readString(wire));

        // Only source, HTML, base URL, the two scripts and headers count as loadable. Agent, flag,
        // grant and directory changes apply without a reload.
        boolean loading = !configured || !newSrc.equals(src) || !newHtml.equals(html)
                || !newBase.equals(baseURL) || !newInjected.equals(injected)
                || !newInjectedBefore.equals(injectedBefore) || !newHeaders.equals(headers);
        boolean firstConfiguration = !configured;
        configured = true;
        src = newSrc; html = newHtml; baseURL = newBase;
        injected = newInjected; injectedBefore = newInjectedBefore;
        headers = newHeaders;
        noScroll = newNoScroll;
        incognito = newIncognito;
        view.setVerticalScrollBarEnabled(!newNoScroll);
        view.setHorizontalScrollBarEnabled(!newNoScroll);

        WebSettings settings = view.getSettings();
        // Cache, form data and DOM storage are set only on the first configuration, so incognito
        // cannot be switched later.
        if (firstConfiguration) {
            settings.setCacheMode(newIncognito ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
            settings.setSaveFormData(!newIncognito);
            settings.setDomStorageEnabled(!newIncognito);
        }
        // Changed without a reload. Scripts injected by onPageStarted and onPageFinished still go
        // through evaluateJavascript.
        settings.setJavaScriptEnabled(!newNoJavaScript);
        // Pinch zoom without the on-screen zoom controls.
        settings.setBuiltInZoomControls(builtInZoom);
        settings.setDisplayZoomControls(false);

        // The app part is appended to the page's agent, or to the system default when the page
        // sets none. For example, "" with "Suffix" becomes the default agent plus " Suffix".
        if (!appUserAgent.isEmpty()) {
            String base = newUserAgent.isEmpty() ? WebSettings.getDefaultUserAgent(view.getContext()) : newUserAgent;
            newUserAgent = base + " " + appUserAgent;
        }
        if (!newUserAgent.equals(userAgent)) {
            userAgent = newUserAgent;
            // An empty agent passes null, which restores the WebView's default.
            settings.setUserAgentString(newUserAgent.isEmpty() ? null : newUserAgent);
        }

        // Loads with the new values, after all the settings above are in place.
        if (loading) load(newSrc, newHtml, newBase);
    }

    private void load(String newSrc, String newHtml, String newBase) {
        media.leave();
        WebSettings settings = view.getSettings();
        if (!newHtml.isEmpty()) {
            // File access is set on every load, so a file: grant from a previous page does not
            // carry over.
            settings.setAllowFileAccess(newBase.startsWith("file:"));
            String base = newBase.isEmpty() ? null : newBase;
            // The base URL is also used as the history URL. An empty base is passed as null.
            view.loadDataWithBaseURL(base, newHtml, "text/html", "UTF-8", base);
        } else if (!newSrc.isEmpty()) {
            settings.setAllowFileAccess(newSrc.startsWith("file:"));
            // Uses the stored headers, including when the load comes from command 8.
            view.loadUrl(newSrc, headers);
        }
    }

    /** Runs a web view command: reload, back, forward, stop, evaluate or load. */
    void command(int operation, String line, String newHtml, String newBase) {
        switch (operation) {
            case 1: view.reload(); break;
            case 2: view.goBack(); break;
            case 3: view.goForward(); break;
            case 4: view.stopLoading(); break;
            case 5:
            case 6:
                view.evaluateJavascript(line, null); break;
            case 8:
                // HTML wins when it is non-empty. With both the HTML and the URL in line empty,
                // only media.leave() happens. The stored fields are not updated, so the next
                // configure() still compares against the configured values.
                load(line, newHtml, newBase); break;
            default: break; // unknown commands are ignored.
        }
    }

    /** Tear the view down: detach it from its parent and destroy it. */
    void destroy() {
        // The flag is set first so that in-flight downloads, posts and blob answers drop their
        // reports. Then transfers are cancelled, the page token is revoked and pending blob reads
        // are discarded unanswered. The view is stopped and detached, given a plain client so
        // teardown callbacks do not reach the reporter, stripped of both interfaces and destroyed.
        destroyed = true;
        media.close();
        activeDownloads.cancelAll();
        page = null; // revoke the current message handler.
        blobs.clear();
        view.stopLoading();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setWebViewClient(new WebViewClient());
        view.removeJavascriptInterface(INTERFACE);
        view.removeJavascriptInterface(BLOBS);
        view.destroy();
    }

    /**
     * Receives post() from the page; the token tells the current page from a stale one.
     */
    private final class Bridge {
        @JavascriptInterface
        public void post(String token, String body) {
            // The volatile field is read once, so the token check and the reported URL come from
            // the same page.
            Page current = page;
            // A post with no current page, or with an older document's token, is dropped.
            if (current == null || !current.token.equals(token)) return;
            ui.post(() -> {
                if (!destroyed) reporter.message(body != null ? body : "", current.url);
            });
        }
    }

    /** The result of a blob: read. */
    private interface BlobAnswer {
        void answer(String base64, String name, String type, String error);
    }

    /** Receives the page's answers to blob: reads. */
    private final class Blobs {
        @JavascriptInterface
        public void answer(String token, String data, String name, String type, String error) {
            ui.post(() -> {
                // Removed on the main thread, so each token is answered at most once. Repeated or
                // unknown tokens are ignored.
                BlobAnswer pending = blobs.remove(token);
                if (pending != null && !destroyed) pending.answer(data, name, type, error);
            });
        }
    }

    /**
     * The page's bridge token, and the URL its messages arrive from.
     */
    private static final class Page {
        final String token;
        final String url;
        Page(String token, String url) {
            this.token = token;
            this.url = url;
        }
    }

    private final class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
            // Only main-frame navigation is bounded; subresources always load.
            if (!request.isForMainFrame()) return false;
            String url = request.getUrl().toString();
            // An allowed main-frame URL loads normally. A refused one is reported as an error with
            // domain "" and code 0, and true cancels it.
            if (navigable(url)) return false;
            reporter.error(
                    "nsgo: the web view may not navigate to " + url
                            + " (the webview capability's hosts or schemes)",
                    new Navigation(url, "", false, false, false), "", 0);
            return true;
        }

        @Override
        public void onPageStarted(WebView web, String url, Bitmap favicon) {
            // Media is released whenever a page starts, before the new document's state is set up.
            media.leave();
            String pageUrl = web.getUrl();
            // A new document gets a fresh bridge token; any other load gets none.
            boolean newDocument = pageUrl != null
                    && (pageUrl.equals(url) || url.startsWith("data:") && !pageUrl.startsWith("data:"));
            // A fresh token is made only when the view's URL equals the started URL, or when a
            // data: load starts while the view is not on data:. Any other start clears the page,
            // so posts are dropped until the next new document.
            page = newDocument ? new Page(UUID.randomUUID().toString(), pageUrl) : null;
            if (newDocument) {
                web.evaluateJavascript(bridge(page.token), null);
            }
            if (!injectedBefore.isEmpty()) web.evaluateJavascript(injectedBefore, null);
            // The recorder is injected only when downloads are enabled. It returns early when it
            // is already installed on that window.
            if (!downloadDir.isEmpty()) web.evaluateJavascript(DOWNLOAD_NAMES, null);
            // Reads still pending from the previous document are failed with a message. Clearing
            // the map makes any late answer from that document find no token.
            for (BlobAnswer pending : new ArrayList<>(blobs.values()))
                pending.answer(null, "", "", "The page left before its blob: download was read.");
            blobs.clear();
            state(Protocol.EVENT_LOAD_START, url, true);
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            // The after-load script runs on every finished load, before the state report.
            if (!injected.isEmpty()) web.evaluateJavascript(injected, null);
            state(Protocol.EVENT_LOAD, url, false);
        }

        @Override
        public void onReceivedError(
                WebView web, WebResourceRequest request, WebResourceError error) {
            // Failed subresources are ignored. Only main-frame errors are reported.
            if (request == null || !request.isForMainFrame()) return; // a bad subresource.
            String url = request.getUrl() != null ? request.getUrl().toString() : "";
            Navigation navigation = new Navigation(url, "", false, false, false);
            // A missing error is reported with an empty message, an empty domain and code 0.
            if (error == null) {
                reporter.error("", navigation, "", 0);
                return;
            }
            reporter.error(Objects.toString(error.getDescription(), ""),
                    navigation, ERROR_DOMAIN, error.getErrorCode());
        }
    }

    /**
     * Records the download names of clicked anchors and keeps the blobs behind object URLs, so
     * data: and blob: downloads can be named and read.
     */
    private static final String DOWNLOAD_NAMES =
            "(function () { if (window.__nsgoDownloadNames) return; "
                    + "var names = new Map(), made = new Map(), kept = new Map(); "
                    + "Object.defineProperty(window, '__nsgoDownloadNames', {value: names}); "
                    + "Object.defineProperty(window, '__nsgoDownloadBlobs', {value: kept}); "
                    + "var create = URL.createObjectURL, revoke = URL.revokeObjectURL; "
                    + "URL.createObjectURL = function (o) { var u = create.apply(URL, arguments); "
                    + "if (o instanceof Blob) made.set(u, o); return u; }; "
                    + "URL.revokeObjectURL = function (u) { made.delete(String(u)); "
                    + "return revoke.apply(URL, arguments); }; "
                    + "var note = function (a) { if (!a || !a.href || !a.hasAttribute('download')) return; "
                    + " names.set(a.href, a.getAttribute('download')); "
                    + "if (made.has(a.href)) kept.set(a.href, made.get(a.href)); }; "
                    + "var click = HTMLAnchorElement.prototype.click; "
                    + "HTMLAnchorElement.prototype.click = function () { note(this); "
                    + "return click.apply(this, arguments); }; "
                    + "var dispatch = HTMLAnchorElement.prototype.dispatchEvent; "
                    + "HTMLAnchorElement.prototype.dispatchEvent = function (e) { "
                    + "if (e && e.type === 'click') note(this); "
                    + "return dispatch.apply(this, arguments); }; "
                    + "document.addEventListener('click', function (e) { "
                    + "note(e.target && e.target.closest ? e.target.closest('a[download]') : null); "
                    + "}, true);})();";
}
