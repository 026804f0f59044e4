/*
 * Runs HTTP requests read from message frames on a pool of six daemon threads, keeping each one in
 * running by id so a later cancel message can find it. Each request either streams a 200 response
 * into a file or buffers the whole body in memory. It sends progress frames at most every 100 ms,
 * then one completion frame holding the status, the headers and, in memory mode, the body.
 * Cancellation sets a flag and disconnects the connection, and a cancelled download sends no
 * completion.
 */
package dev.oneo.nsgo;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Runs HTTP downloads on a thread pool, either into memory or into a file,
/// and reports progress and completion through the writer.
final class Downloads {
   interface Writer { void write(int kind, byte[] body); }

   private static final class Download {
      /**
       * Both fields cross threads. message sets cancelled and reads connection, while run does the
       * reverse.
       */
      volatile boolean cancelled;
      volatile HttpURLConnection connection;
   }

   private final Writer out;
   private final ConcurrentHashMap<Integer, Download> running =
      new ConcurrentHashMap<>();
   /**
    * Daemon threads keep idle workers from holding the process alive. At most six downloads run at
    * once, and the rest wait in the pool's queue.
    */
   private final ExecutorService pool = Executors.newFixedThreadPool(6, runnable -> {
      Thread thread = new Thread(runnable, "nsgo-downloads");
      thread.setDaemon(true);
      return thread;
   });

   Downloads(Writer out) {
      this.out = out;
   }

   void message(DataInputStream in) throws IOException {
      int id = in.readInt();
      int kind = in.readUnsignedByte();
      if (kind == 1) {
         // Disconnecting an open connection interrupts a transfer in progress. An id not in
         // running is ignored.
         Download download = running.get(id);
         if (download != null) {
            download.cancelled = true;
            HttpURLConnection connection = download.connection;
            if (connection != null) connection.disconnect();
         }
         return;
      }
      String url = Protocol.readString(in);
      // Kind 2 writes to the destination file and kind 3 turns off redirects. Any other value
      // buffers the body in memory and follows redirects.
      String destination = kind == 2
         ? Protocol.readString(in) : null;
      boolean noRedirects = kind == 3;
      // Headers arrive as a count of pairs and are stored flat as name, value, name, value.
      String[] headers = new String[2 * in.readInt()];
      for (int i = 0; i < headers.length; ++i) headers[i] = Protocol.readString(in);
      Download download = new Download();
      // Registered before the task is queued, so a cancel that arrives before the thread starts
      // still finds it.
      running.put(id, download);
      pool.execute(() -> run(id, download, url, destination, noRedirects, headers));
   }

   private void run(
      int id, Download download, String url, String destination,
      boolean noRedirects, String[] headers) {
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(url).openConnection();
         // Publishing the connection before checking the flag means a cancel either sees the
         // connection to disconnect or has set the flag before this check.
         download.connection = connection;
         if (download.cancelled) return;
         connection.setUseCaches(false);
         if (noRedirects) connection.setInstanceFollowRedirects(false);
         for (int i = 0; i < headers.length; i += 2)
            connection.addRequestProperty(headers[i], headers[i + 1]);
         int status = connection.getResponseCode();
         // An unknown length of -1 becomes 0.
         long total = Math.max(connection.getContentLengthLong(), 0);
         // Error statuses read the error stream, which may be null. Both paths below accept a null
         // stream.
         InputStream in = status >= 400 ? connection.getErrorStream()
            : connection.getInputStream();
         if (destination != null) {
            long received = 0;
            // Only a 200 response is written to the file. Other statuses just close the stream and
            // report the status and headers with an empty body.
            if (status == 200 && in != null) {
               try (InputStream source = in;
                    FileOutputStream file = new FileOutputStream(destination)) {
                  byte[] buffer = new byte[65536];
                  int read;
                  long lastReport = SystemClock.uptimeMillis();
                  while ((read = source.read(buffer)) > 0) {
                     // Checked per chunk. Returning here sends nothing, and the finally block
                     // still removes the entry and disconnects.
                     if (download.cancelled) return;
                     file.write(buffer, 0, read);
                     received += read;
                     long now = SystemClock.uptimeMillis();
                     if (now - lastReport >= 100) {
                        lastReport = now;
                        progress(id, received, total);
                     }
                  }
               }
            } else if (in != null) {
               in.close();
            }
            if (download.cancelled) return;
            // A final progress frame with the full count, since the periodic one may lag by up to
            // 100 ms.
            if (status == 200) progress(id, received, total);
            done(id, "", status, connection.getHeaderFields(), new Body(0));
            return;
         }
         // Preallocated from the declared length and capped at 64 MiB, so the int cast cannot
         // overflow. A length of 0 starts empty and grows.
         Body received = new Body((int) Math.min(total, 64L << 20));
         if (in != null) {
            try (InputStream source = in) {
               byte[] buffer = new byte[65536];
               int read;
               long lastReport = SystemClock.uptimeMillis();
               // This loop checks no flag. Once cancelled is set, the catch blocks below send
               // nothing.
               while ((read = source.read(buffer)) > 0) {
                  received.write(buffer, 0, read);
                  long now = SystemClock.uptimeMillis();
                  if (now - lastReport >= 100) {
                     lastReport = now;
                     progress(id, received.size(), total);
                  }
               }
            }
         }
         if (download.cancelled) return;
         done(id, "", status, connection.getHeaderFields(), received);
      } catch (IOException | RuntimeException e) {
         if (!download.cancelled) {
            // String.valueOf turns a null message into the text null, so the error stays non-empty
            // and done takes the error branch.
            done(id, String.valueOf(e.getMessage()), 0, null, null);
         }
      } catch (OutOfMemoryError e) {
         if (!download.cancelled) {
            done(id, "out of memory reading the response", 0, null, null);
         }
      } finally {
         // Runs on every exit, so the id is freed and the connection is closed even after an early
         // return.
         running.remove(id);
         if (connection != null) connection.disconnect();
      }
   }

   /**
    * Progress frame: the id, a marker byte 0 where completion frames use 1, the bytes received,
    * and the total, which is 0 when unknown.
    */
   private void progress(int id, long received, long total) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream payload = new DataOutputStream(bytes);
      try {
         payload.writeInt(id);
         payload.writeByte(0);
         payload.writeLong(received);
         payload.writeLong(total);
      } catch (IOException e) {
         throw new AssertionError(e);
      }
      out.write(Protocol.FETCHED, bytes.toByteArray());
   }

   /**
    * Exposes the internal buffer so done copies the body once into the frame instead of going
    * through toByteArray.
    */
   private static final class Body extends ByteArrayOutputStream {
      Body(int expected) { super(expected); }
      void copyTo(byte[] destination, int destinationOffset) {
         System.arraycopy(buf, 0, destination, destinationOffset, count);
      }
   }

   private void done(
      int id, String error, int status, Map<String, List<String>> headers,
      Body received) {
      // Completion frame: the id, marker 1 and the error. On success it adds the status, the
      // number of header values, one name and value pair per value, the body length, and then the
      // body itself.
      ByteArrayOutputStream header = new ByteArrayOutputStream(1024);
      DataOutputStream payload = new DataOutputStream(header);
      try {
         payload.writeInt(id);
         payload.writeByte(1);
         Protocol.writeString(payload, error);
         if (error.isEmpty()) {
            payload.writeInt(status);
            int fields = 0;
            // The null key holds the status line. It is skipped in both the count and the loop, so
            // the two agree, and a name with several values is written once per value.
            for (Map.Entry<String, List<String>> field : headers.entrySet())
               if (field.getKey() != null) fields += field.getValue().size();
            payload.writeInt(fields);
            for (Map.Entry<String, List<String>> field : headers.entrySet()) {
               if (field.getKey() == null) continue;
               for (String value : field.getValue()) {
                  Protocol.writeString(payload, field.getKey());
                  Protocol.writeString(payload, value);
               }
            }
            payload.writeInt(received.size());
         }
      } catch (IOException e) {
         throw new AssertionError(e);
      }
      // Error replies carry no status, headers or body.
      if (received == null || !error.isEmpty()) {
         out.write(Protocol.FETCHED, header.toByteArray());
      } else {
         /// Append the body after the header in a single frame.
         byte[] frame = new byte[header.size() + received.size()];
         System.arraycopy(header.toByteArray(), 0, frame, 0, header.size());
         received.copyTo(frame, header.size());
         out.write(Protocol.FETCHED, frame);
      }
   }
}
