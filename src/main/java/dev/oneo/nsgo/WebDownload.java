/*
 * Static helpers for saving web content: reading schemes and data: URLs, choosing file names,
 * building request headers and streaming an HTTP(S) download to a file. fetch drives the download.
 * It rebuilds headers and the referer through requestHeaders and refererHeader for every redirect
 * hop. Between steps it checks a shared Tracker, so another thread can cancel by disconnecting.
 * The header and referer rules rest on sameOrigin, which compares scheme, host and port, with
 * default ports filled in.
 */
package dev.oneo.nsgo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Helpers for web downloads. */
final class WebDownload {
    /**
     * fetch follows at most ten redirects; if the eleventh response is also a redirect, the
     * download fails.
     */
    static final int MAX_REDIRECTS = 10;

    /**
     * Gives the Cookie value for a URL. A null or empty result sends no Cookie header.
     */
    interface CookieLookup { String cookieFor(String url); }

    /** Lets a running download be cancelled by disconnecting its connections. */
    static final class Tracker {
        private volatile boolean cancelled;
        /**
         * The connections currently open for the download. The set is concurrent, so cancelAll can
         * run from another thread.
         */
        private final Set<HttpURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<>());

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The connection is added before the flag is checked. A cancelAll racing with this call
         * therefore either finds it in the set or sets the flag that is seen here, and either way
         * it gets disconnected.
         */
        boolean track(HttpURLConnection connection) {
            active.add(connection);
            if (cancelled) {
                active.remove(connection);
                connection.disconnect();
                return false;
            }
            return true;
        }

        void untrack(HttpURLConnection connection) {
            if (connection != null) active.remove(connection);
        }

        void cancelAll() {
            cancelled = true;
            for (HttpURLConnection connection : new ArrayList<>(active)) {
                active.remove(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Takes the text before the first colon if it is a letter followed by letters, digits, plus,
     * minus or dot, and lowercases it. HTTPS:x gives https, while 1x:y, :x or a value with no
     * colon gives an empty string.
     */
    static String schemeOf(String value) {
        if (value == null) return "";
        int colon = value.indexOf(':');
        if (colon <= 0) return "";
        for (int i = 0; i < colon; i++) {
            char c = value.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean digit = i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.');
            if (!letter && !digit) return "";
        }
        return value.substring(0, colon).toLowerCase(Locale.ROOT);
    }

    /** Keeps only the last path segment of a suggested file name. */
    static String sanitizeName(String value) {
        // Both slash kinds count as separators, so dir\sub/file.txt gives file.txt. Null or empty
        // input, an empty last segment, "." and ".." all fall back to download.
        if (value == null || value.isEmpty()) return "download";
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        String name = slash >= 0 ? value.substring(slash + 1) : value;
        return name.isEmpty() || ".".equals(name) || "..".equals(name) ? "download" : name;
    }

    /**
     * Uses the same last-segment rule as sanitizeName, but the fallback carries the extension: a
     * request of ../ with extension pdf gives download.pdf.
     */
    static String localName(String requested, String extension) {
        if (requested != null && !requested.isEmpty()) {
            int slash = Math.max(requested.lastIndexOf('/'), requested.lastIndexOf('\\'));
            String value = slash >= 0 ? requested.substring(slash + 1) : requested;
            if (!value.isEmpty() && !".".equals(value) && !"..".equals(value)) return value;
        }
        return extension == null || extension.isEmpty() ? "download" : "download." + extension;
    }

    /**
     * Returns the trimmed media type between the data: prefix and the first semicolon or comma.
     * data:text/plain;base64,AA gives text/plain, and data:,x gives an empty string. A comma
     * before index 5 means there is no full prefix, so the result is empty.
     */
    static String dataType(String dataUrl) {
        if (dataUrl == null) return "";
        int comma = dataUrl.indexOf(',');
        if (comma < 5 || !dataUrl.regionMatches(true, 0, "data:", 0, 5)) return "";
        String header = dataUrl.substring(5, comma);
        int semicolon = header.indexOf(';');
        return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
    }

    /**
     * Any header parameter equal to base64, ignoring case and surrounding spaces, switches to
     * Base64. The payload is percent-decoded first in both cases, so Base64 text may itself
     * contain percent escapes.
     */
    static byte[] decodeDataURL(String dataUrl) throws IOException {
        if (dataUrl == null) throw new IOException("Malformed data: URL.");
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.regionMatches(true, 0, "data:", 0, 5) || comma < 0) throw new IOException("Malformed data: URL.");
        boolean encoded = false;
        for (String part : dataUrl.substring(5, comma).split(";")) {
            if (part.trim().equalsIgnoreCase("base64")) encoded = true;
        }
        byte[] data = percentDecode(dataUrl.substring(comma + 1));
        return encoded ? decodeBase64(data) : data;
    }

    /** Decodes standard Base64 while tolerating ASCII whitespace. */
    static byte[] decodeBase64(String value) {
        if (value == null) throw new IllegalArgumentException("Missing base64 data.");
        return decodeBase64(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Only space, tab, CR and LF are removed. Any other invalid byte makes the Java Base64 decoder
     * throw IllegalArgumentException.
     */
    static byte[] decodeBase64(byte[] encoded) {
        byte[] compact = new byte[encoded.length];
        int length = 0;
        for (byte value : encoded) {
            if (value != ' ' && value != '\t' && value != '\r' && value != '\n')
                compact[length++] = value;
        }
        if (length != compact.length) compact = Arrays.copyOf(compact, length);
        return Base64.getDecoder().decode(compact);
    }

    /**
     * Turns a percent sign and two hex digits into one byte and copies everything else as UTF-8
     * bytes. %41%zz gives the bytes of A%zz, and a percent sign with fewer than two characters
     * after it stays literal.
     */
    private static byte[] percentDecode(String value) {
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(input.length);
        for (int i = 0; i < input.length; i++) {
            if (input[i] == '%' && i + 2 < input.length) {
                int high = Character.digit(input[i + 1], 16);
                int low = Character.digit(input[i + 2], 16);
                if (high >= 0 && low >= 0) {
                    output.write((high << 4) | low);
                    i += 2;
                    continue;
                }
            }
            output.write(input[i]);
        }
        return output.toByteArray();
    }

    /**
     * Inputs that are not HTTP(S) or have no host never match. Default ports are filled in, so
     * http on port 80 matches the same host with no port, while http and https on the same host do
     * not match.
     */
    static boolean sameOrigin(String a, String b) {
        URL left = parseHTTP(a);
        URL right = parseHTTP(b);
        return left != null && right != null &&
            left.getProtocol().equalsIgnoreCase(right.getProtocol()) &&
            left.getHost().equalsIgnoreCase(right.getHost()) &&
            effectivePort(left) == effectivePort(right);
    }

    /**
     * Custom headers are added first, so a custom header with the exact same name is overwritten
     * by the user agent, cookie or referer given here.
     */
    static Map<String, String> requestHeaders(String targetUrl, String pageUrl,
                                              Map<String, String> customHeaders,
                                              String userAgent, String cookie,
                                              String referer) {
        Map<String, String> headers = new HashMap<>();
        // Custom headers are only sent to the page's own origin.
        if (customHeaders != null && sameOrigin(targetUrl, pageUrl))
            headers.putAll(customHeaders);
        if (userAgent != null && !userAgent.isEmpty())
            headers.put("User-Agent", userAgent);
        if (cookie != null && !cookie.isEmpty())
            headers.put("Cookie", cookie);
        String safeReferer = refererHeader(targetUrl, referer);
        if (safeReferer != null) headers.put("Referer", safeReferer);
        return headers;
    }

    /** Strips credentials/fragments and drops HTTPS→HTTP referers. */
    static String refererHeader(String targetUrl, String referer) {
        // Returns null for a referer that is not HTTP(S). A cross-origin target gets only scheme,
        // host, any explicit port and a slash; a same-origin target also gets path and query.
        // Because the value is rebuilt from these parts, user info and fragment never appear.
        URL ref = parseHTTP(referer);
        if (ref == null) return null;
        String scheme = ref.getProtocol().toLowerCase(Locale.ROOT);
        if (scheme.equals("https") && schemeOf(targetUrl).equals("http")) return null;
        String origin = scheme + "://" + ref.getHost() +
            (ref.getPort() >= 0 ? ":" + ref.getPort() : "");
        if (!sameOrigin(targetUrl, referer)) return origin + "/";
        String path = ref.getPath();
        String query = ref.getQuery();
        return origin + (path == null ? "" : path) + (query == null ? "" : "?" + query);
    }

    /**
     * Returns null for anything other than an http or https URL with a non-empty host.
     */
    private static URL parseHTTP(String value) {
        if (value == null || value.isEmpty()) return null;
        String scheme = schemeOf(value);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        try {
            URL parsed = new URL(value);
            return parsed.getHost() == null || parsed.getHost().isEmpty() ? null : parsed;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static int effectivePort(URL url) {
        // A port of -1 means none was given. It maps to 443 for https and to 80 otherwise.
        if (url.getPort() >= 0) return url.getPort();
        return "https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80;
    }

    /** Downloads into temp, renames it to destination and returns the saved byte count, or -1 when cancelled. */
    static long fetch(String sourceUrl, String pageUrl, Map<String, String> headers,
                      String userAgent, String referer, CookieLookup cookies,
                      File temp, File destination, Tracker tracker) throws IOException {
        // connection is the hop that the finally block untracks and closes. After each redirect
        // hop is closed it is set to null, so the finally block does not touch that hop again.
        HttpURLConnection connection = null;
        String current = sourceUrl;
        try {
            for (int redirect = 0; ; redirect++) {
                // Cancellation is checked before each hop, after the response code and on every
                // read. A cancelled fetch returns -1, and the temp file is deleted in finally.
                if (tracker != null && tracker.isCancelled()) return -1;
                // Cookies and headers are rebuilt for each hop, so a redirect to another origin
                // drops the custom headers and shortens the referer.
                String cookie = cookies == null ? null : cookies.cookieFor(current);
                Map<String, String> requestHeaders =
                    requestHeaders(current, pageUrl, headers, userAgent, cookie, referer);
                connection = (HttpURLConnection) new URL(current).openConnection();
                // When already cancelled, track has disconnected this connection itself, so it is
                // not kept for the finally block.
                if (tracker != null && !tracker.track(connection)) {
                    connection = null;
                    return -1;
                }
                connection.setUseCaches(false);
                // Redirects are handled manually so each target is validated.
                connection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : requestHeaders.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                int status = connection.getResponseCode();
                if (tracker != null && tracker.isCancelled()) return -1;
                if (status == 301 || status == 302 || status == 303 ||
                    status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new IOException("HTTP " + status);
                    if (redirect >= MAX_REDIRECTS) throw new IOException("Too many redirects.");
                    // Location is resolved against the current URL, so relative redirects work;
                    // only http and https targets go on.
                    URL next = new URL(new URL(current), location);
                    String scheme = schemeOf(next.toString());
                    if (!scheme.equals("http") && !scheme.equals("https"))
                        throw new IOException("Unsupported redirect scheme: " + scheme);
                    if (tracker != null) tracker.untrack(connection);
                    connection.disconnect();
                    connection = null;
                    current = next.toString();
                    continue;
                }
                // Any other final status fails with the status in the message, for example HTTP
                // 404.
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                long saved = 0;
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(temp))) {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) >= 0;) {
                        if (tracker != null && tracker.isCancelled()) return -1;
                        if (count == 0) continue;
                        output.write(buffer, 0, count);
                        saved += count;
                    }
                }
                if (tracker != null && tracker.isCancelled()) return -1;
                // If the rename fails, the partial temp file is deleted by the finally block.
                // After a successful rename the temp path no longer exists, so that delete has
                // nothing to remove.
                if (!temp.renameTo(destination))
                    throw new IOException("Cannot finish the download.");
                return saved;
            }
        } finally {
            if (tracker != null) tracker.untrack(connection);
            if (connection != null) connection.disconnect();
            // Runs on every exit, so a failed or cancelled download has its temp file removed.
            temp.delete();
        }
    }

    /**
     * Falls back to the exception's simple class name, such as SocketTimeoutException, when it has
     * no message.
     */
    static String errorMessage(Throwable error) {
        String reason = error.getMessage();
        return reason == null || reason.isEmpty() ? error.getClass().getSimpleName() : reason;
    }

    private WebDownload() {}
}
