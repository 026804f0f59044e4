/*
 * Fetches one URL into a partial file with HTTP GET, resuming from the file's length with Range
 * and If-Range once an earlier run stored a validator. run returns null on success or on a stop
 * and an error string otherwise; it never throws. connect builds each request, validator picks the
 * resume token, rangeTotal checks a 206 response against the requested offset, and pin swaps
 * normal trust for one exact certificate when a PEM is given. Another thread sets stopped, which
 * is polled between reads.
 */
package dev.oneo.nsgo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Verifies and moves bytes for one queued download. It never renames or publishes the result. */
final class BackgroundTransfer {

  private static final Pattern RANGE =
      Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

  final File partial;
  private final String url;
  private final String certificate;
  private final Map<String, String> headers;
  /**
   * Taken from a response written from byte 0; while null, run always restarts from byte 0.
   */
  private String validator;
  /**
   * Volatile because another thread sets it while run polls it.
   */
  volatile boolean stopped;

  interface Progress {
    void update(long loaded, long total);
  }

  BackgroundTransfer(File partial, String url, Map<String, String> headers, String certificate) {
    this.partial = partial;
    this.url = url;
    this.headers = headers;
    this.certificate = certificate;
  }

  String run(Progress progress) {
    long offset = validator == null ? 0 : partial.length();
    HttpURLConnection connection = null;
    try {
      connection = connect(offset);
      int status = connection.getResponseCode();
      // A 416 at a nonzero offset, such as a partial already at full length, retries once from
      // byte 0.
      if (status == 416 && offset > 0) {
        connection.disconnect();
        offset = 0;
        connection = connect(0);
        status = connection.getResponseCode();
      }
      long total = connection.getContentLengthLong();
      // A 206 is accepted only for a range request; a 206 to a request from zero falls through to
      // the HTTP error.
      if (status == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
        total = rangeTotal(connection.getHeaderField("Content-Range"), offset, total);
        if (total < 0) {
          return "the server returned an invalid byte range";
        }
        String current = validator(connection);
        // A missing validator in the response is accepted; only a different one fails.
        if (current != null && !validator.equals(current)) {
          return "the server's file changed during the download";
        }
      } else if (status != HttpURLConnection.HTTP_OK) {
        return "the server returned HTTP " + status;
      } else {
        // A 200 to a range request means the whole body follows, so writing restarts at byte 0.
        offset = 0;
      }
      String encoding = connection.getContentEncoding();
      if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
        return "the server encoded a byte-range download";
      }
      long loaded = offset;
      // Reports the starting position before any body byte arrives.
      progress.update(loaded, total);
      if (stopped) {
        return null;
      }
      try (InputStream input = connection.getInputStream();
          RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
        // Truncates the file to the offset, which empties it on a restart from zero.
        output.setLength(offset);
        if (offset == 0) {
          // Captured only on a write from byte 0, so the validator matches the bytes on disk.
          validator = validator(connection);
        }
        output.seek(offset);
        byte[] buffer = new byte[128 << 10];
        long reported = System.nanoTime();
        while (!stopped) {
          int read = input.read(buffer);
          if (read == -1) {
            break;
          }
          // With total 1000, loaded 900 and a 200-byte read, 200 exceeds 100, so this returns
          // before writing anything.
          if (total >= 0 && read > total - loaded) {
            return "the response exceeded its advertised length";
          }
          output.write(buffer, 0, read);
          loaded += read;
          long now = System.nanoTime();
          // Progress is sent at most once every 250 ms between reads.
          if (now - reported >= 250_000_000) {
            progress.update(loaded, total);
            reported = now;
          }
        }
        // Synced before returning, so the bytes are on disk before the caller renames the file.
        output.getFD().sync();
      }
      progress.update(loaded, total);
      // A stopped transfer skips the length check and returns null, leaving the outcome to the
      // caller; an unknown total of -1 also skips it.
      if (!stopped && total >= 0 && loaded != total) {
        return "the response ended before its advertised length";
      }
      return null;
    } catch (GeneralSecurityException exception) {
      return "the pinned certificate is invalid";
    } catch (IOException | RuntimeException exception) {
      return "download failed (" + exception.getClass().getSimpleName() + ")";
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private HttpURLConnection connect(long offset)
      throws IOException, GeneralSecurityException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx status becomes an HTTP error.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(15_000);
    // A pinned certificate on a plain HTTP URL fails this cast, and run reports the exception's
    // class name.
    if (!certificate.isEmpty()) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(pin(certificate).getSocketFactory());
    }
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    // Set after the caller's headers, so it replaces any Accept-Encoding they supplied.
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (offset > 0) {
      connection.setRequestProperty("Range", "bytes=" + offset + "-");
      connection.setRequestProperty("If-Range", validator);
    }
    return connection;
  }

  /**
   * Only a strong ETag, one that starts with a quote, is used; otherwise Last-Modified is tried,
   * and both may be null.
   */
  private static String validator(HttpURLConnection connection) {
    String tag = connection.getHeaderField("ETag");
    if (tag != null && tag.startsWith("\"")) {
      return tag;
    }
    return connection.getHeaderField("Last-Modified");
  }

  /**
   * For offset 500, a body of 1000 and "bytes 500-1499/1500" this returns 1500; any mismatch, and
   * an unknown total written as an asterisk, returns -1.
   */
  private static long rangeTotal(String header, long offset, long bodyLength) {
    if (header == null) {
      return -1;
    }
    Matcher match = RANGE.matcher(header);
    if (!match.matches()) {
      return -1;
    }
    try {
      long first = Long.parseLong(match.group(1));
      long last = Long.parseLong(match.group(2));
      long total = Long.parseLong(match.group(3));
      return first == offset
              && first <= last
              && last == total - 1
              && (bodyLength < 0 || bodyLength == total - offset)
          ? total
          : -1;
    } catch (NumberFormatException exception) {
      return -1;
    }
  }

  /**
   * Trust rests only on the server's first certificate equalling the pinned one and being inside
   * its validity dates; its issuers are never checked.
   */
  private static SSLContext pin(String pem) throws GeneralSecurityException {
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    X509Certificate expected =
        (X509Certificate)
            factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    X509TrustManager trust =
        new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] chain, String type)
              throws CertificateException {
            throw new CertificateException("client trust is unavailable");
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String type)
              throws CertificateException {
            if (chain == null || chain.length == 0 || !expected.equals(chain[0])) {
              throw new CertificateException("the server certificate differs from the pinned certificate");
            }
            chain[0].checkValidity();
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {expected};
          }
        };
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {trust}, null);
    return context;
  }
}
