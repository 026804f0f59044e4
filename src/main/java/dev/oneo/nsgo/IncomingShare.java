/*
 * Collects the texts and content URIs an incoming share intent carries, first from its extras and
 * then from its ClipData, and hands them to one background worker. The worker keeps only URIs from
 * other providers that granted this process read access. It copies those files into the cache and
 * builds one JSON array of text and file payloads. The array is posted to the view's thread for
 * receiveShare, and nothing is posted when the array ends up empty.
 */
package dev.oneo.nsgo;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Reads an incoming share's texts and content URIs, copies the readable
// files into the app cache and delivers everything to the view as JSON.
final class IncomingShare {
  private static final String TAG = "NsgoShare";
  // One worker, so shares are copied and delivered one at a time.
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  static void receive(Context context, NsgoView view, Intent intent, String mime) {
    List<String> texts = new ArrayList<>();
    List<Uri> uris = new ArrayList<>();
    try {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // Bundle.get returns the raw value, so its type is checked below instead of being cast.
        Object text = extras.get(Intent.EXTRA_TEXT);
        Object stream = extras.get(Intent.EXTRA_STREAM);
        // Each extra may be a single value or a list; entries of the wrong
        // type are skipped without discarding the valid ones.
        if (text instanceof List<?> list) {
          for (Object item : list) {
            addText(texts, item);
          }
        } else {
          addText(texts, text);
        }
        if (stream instanceof List<?> list) {
          for (Object item : list) {
            addStream(uris, item);
          }
        } else {
          addStream(uris, stream);
        }
      }
      // The clip is consulted only for a side the extras left empty.
      ClipData clip = intent.getClipData();
      if (clip != null) {
        // Captured before the loop, so values added from one clip item do not stop later items
        // filling the same side.
        boolean withoutText = texts.isEmpty();
        boolean withoutStream = uris.isEmpty();
        for (int i = 0; i < clip.getItemCount(); i++) {
          ClipData.Item item = clip.getItemAt(i);
          if (withoutText) {
            addText(texts, item.getText());
          }
          if (withoutStream) {
            addStream(uris, item.getUri());
          }
        }
      }
    } catch (RuntimeException e) {
      // A malformed intent drops the whole share instead of delivering part of it.
      Log.w(TAG, "invalid incoming share", e);
      return;
    }
    if (texts.isEmpty() && uris.isEmpty()) {
      return;
    }
    // The lists are not touched again on this thread after being handed to the worker.
    worker.execute(() -> copyAndDeliver(context, view, mime, texts, uris));
  }

  // Only non-empty text is kept.
  private static void addText(List<String> texts, Object value) {
    if (value instanceof CharSequence && ((CharSequence) value).length() != 0) {
      texts.add(value.toString());
    }
  }

  private static void addStream(List<Uri> uris, Object value) {
    // Only content URIs become file payloads.
    if (value instanceof Uri && "content".equals(((Uri) value).getScheme())) {
      uris.add((Uri) value);
    }
  }

  private static void copyAndDeliver(
      Context context, NsgoView view, String mime, List<String> texts, List<Uri> uris) {
    JSONArray payloads = new JSONArray();
    try {
      // Texts come first, then files.
      for (String text : texts) {
        // Each text is tagged with the share's MIME type; a null type leaves the key out, since
        // JSONObject.put removes null values.
        payloads.put(new JSONObject().put("Text", text).put("MIME", mime));
      }
      // Drop the app's own files and URIs it has no read grant for.
      uris.removeIf(uri -> !granted(context, uri));
      if (!uris.isEmpty()) {
        try {
          for (Services.CachedFile file : Services.copyToCache(context, uris, "share")) {
            payloads.put(new JSONObject().put("Path", file.path).put("Name", file.name)
                // Fall back to the share's type for providers that report none.
                .put("MIME", file.mime.isEmpty() ? mime : file.mime));
          }
        } catch (IOException e) {
          // A failed copy drops all file payloads but still delivers the texts.
          Log.w(TAG, "cannot read the shared files", e);
        }
      }
    } catch (JSONException e) {
      // Treated as impossible, since only string values are put.
      throw new AssertionError(e);
    }
    if (payloads.length() != 0) {
      view.post(() -> view.receiveShare(payloads.toString()));
    }
  }

  // Accepts only URIs of other providers that granted this process read
  // access.
  private static boolean granted(Context context, Uri uri) {
    String authority = uri.getAuthority();
    if (authority == null || authority.isEmpty()) {
      return false;
    }
    // Only the part after the last '@' is compared, so an authority of the form user@authority
    // still matches this app's own provider.
    if (FileProvider.authority(context).equals(authority.substring(authority.lastIndexOf('@') + 1))) {
      return false;
    }
    try {
      // Checked for this process's own pid and uid, so only grants that reached this app count;
      // any runtime failure counts as no grant.
      return context.checkUriPermission(
              uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
          == PackageManager.PERMISSION_GRANTED;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
