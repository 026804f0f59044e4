/*
 * Captures a view's visible on-screen pixels as a PNG and hands the bytes, or an error message, to
 * a callback. take checks that the target is shown in the anchor's window and clips the target's
 * transformed bounds to the anchor and the root view. It then picks one of three paths: PixelCopy
 * on a Window, the API 34 PixelCopy request built from a view, or drawing the view tree into a
 * bitmap. Each path calls the callback once, with an empty message on success. PixelCopy results
 * and PNG encoding run on one shared background handler thread.
 */
package dev.oneo.nsgo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.util.function.BiConsumer;

/** Android captures the compositor-owned raster with the platform's own Window copier. */
final class SurfaceCapture {
  /**
   * Background handler shared by all captures. worker() creates it on first use, and this class
   * never stops it.
   */
  private static Handler worker;

  /**
   * Starts the capture thread on the first call and returns the same handler on every later call.
   */
  private static Handler worker() {
    if (worker == null) {
      HandlerThread thread = new HandlerThread("nsgo-capture");
      thread.start();
      worker = new Handler(thread.getLooper());
    }
    return worker;
  }

  static void take(
      Window window, View anchor, View target, BiConsumer<byte[], String> done) {
    // Early failures call done synchronously on the caller's thread, while copy results arrive
    // later on the worker thread. The window-token check rejects a target that sits in another
    // window, whose coordinates would not match the anchor's window.
    if (target == null
        || !target.isShown()
        || !target.isAttachedToWindow()
        || target.getWindowToken() != anchor.getWindowToken()) {
      done.accept(null, "android: capture view is outside the window");
      return;
    }
    View root = window != null ? window.getDecorView() : anchor.getRootView();
    if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
      done.accept(null, "android: capture has no visible pixels");
      return;
    }
    Rect bounds = bounds(target);
    // Rect.intersect clips bounds in place and returns false when nothing overlaps, so afterwards
    // bounds holds only pixels inside the target, the anchor and the root. For example, a target
    // from 0,900 to 1080,1400 on a 1080 by 1200 root is clipped to 0,900 to 1080,1200.
    if (!bounds.intersect(bounds(anchor))
        || !bounds.intersect(0, 0, root.getWidth(), root.getHeight())) {
      done.accept(null, "android: capture has no visible pixels");
      return;
    }
    // A Window gives the classic PixelCopy source; without one, API 34 can copy the anchor's
    // window directly.
    if (window != null) {
      copyWindow(window, anchor, bounds, true, done);
    } else if (Build.VERSION.SDK_INT >= 34) {
      copyViewWindow(anchor, bounds, true, done);
    } else {
      // Without a Window and before API 34 there is no PixelCopy source.
      // Draw the view hierarchy instead, then add visible TextureView content.
      copySoftware(root, bounds, done);
    }
  }

  /**
   * Returns the view's drawn area in window pixels, including scale, rotation and translation from
   * the view and its ancestors.
   */
  private static Rect bounds(View view) {
    Matrix matrix = new Matrix();
    view.transformMatrixToGlobal(matrix);
    RectF rectangle = new RectF(0, 0, view.getWidth(), view.getHeight());
    matrix.mapRect(rectangle);
    // The transformed rectangle is in screen coordinates; shift it into
    // window coordinates for the copy.
    int[] global = new int[2];
    int[] local = new int[2];
    view.getLocationOnScreen(global);
    view.getLocationInWindow(local);
    // For example, a view at screen y 80 and window y 0 moves up by 80.
    rectangle.offset(local[0] - global[0], local[1] - global[1]);
    Rect rounded = new Rect();
    // roundOut grows the rectangle to whole pixels, so partly covered edge pixels are kept.
    rectangle.roundOut(rounded);
    return rounded;
  }

  private static void encode(Bitmap image, BiConsumer<byte[], String> done) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The quality of 100 is ignored for PNG, which is lossless.
    if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
      done.accept(null, "android: cannot encode the window's pixels");
    } else if (out.size() > 64 * 1024 * 1024 - 12) {
      done.accept(null, "android: captured PNG is too large for the platform bridge");
    } else {
      done.accept(out.toByteArray(), "");
    }
  }

  private static void copyWindow(
      Window window, View anchor, Rect bounds, boolean retry,
      BiConsumer<byte[], String> done) {
    // The bitmap matches the clipped bounds, so the copy is not scaled.
    Bitmap image = Bitmap.createBitmap(
        bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    try {
      PixelCopy.request(window, bounds, image, result -> {
        try {
          // ERROR_SOURCE_NO_DATA gets one retry only, because the retry passes retry as false, and
          // it is skipped once the anchor has left the window. The finally block still recycles
          // this bitmap, since the retry allocates its own.
          if (result == PixelCopy.ERROR_SOURCE_NO_DATA
              && retry && anchor.isAttachedToWindow()) {
            // The window has no frame yet; copy once more on the next
            // animation frame.
            anchor.postOnAnimation(
                () -> copyWindow(window, anchor, bounds, false, done));
          } else if (result != PixelCopy.SUCCESS) {
            done.accept(
                null, "android: copying the window failed (PixelCopy " + result + ")");
          } else {
            encode(image, done);
          }
        } finally {
          image.recycle();
        }
      }, worker());
    } catch (IllegalArgumentException error) {
      // When request throws, the callback never runs, so the bitmap is freed and done is called
      // here instead.
      image.recycle();
      done.accept(
          null, "android: copying the window failed (" + error.getMessage() + ")");
    }
  }

  private static void copyViewWindow(
      View anchor, Rect bounds, boolean retry, BiConsumer<byte[], String> done) {
    if (Build.VERSION.SDK_INT < 34) {
      copySoftware(anchor.getRootView(), bounds, done);
      return;
    }
    Bitmap image = Bitmap.createBitmap(
        bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    try {
      PixelCopy.Request request = PixelCopy.Request.Builder
          .ofWindow(anchor)
          .setSourceRect(bounds)
          .setDestinationBitmap(image)
          .build();
      // worker()::post serves as the Executor, so the result callback runs on the capture thread,
      // as on the Window path.
      PixelCopy.request(request, worker()::post, result -> {
        int status = result.getStatus();
        try {
          // Follows the same single-retry rule as copyWindow.
          if (status == PixelCopy.ERROR_SOURCE_NO_DATA
              && retry && anchor.isAttachedToWindow()) {
            anchor.postOnAnimation(
                () -> copyViewWindow(anchor, bounds, false, done));
          } else if (status != PixelCopy.SUCCESS) {
            done.accept(
                null, "android: copying the window failed (PixelCopy " + status + ")");
          } else {
            encode(image, done);
          }
        } finally {
          image.recycle();
        }
      });
    } catch (IllegalArgumentException error) {
      image.recycle();
      done.accept(
          null, "android: copying the window failed (" + error.getMessage() + ")");
    }
  }

  private static void copySoftware(
      View root, Rect bounds, BiConsumer<byte[], String> done) {
    Bitmap image = Bitmap.createBitmap(
        bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    try {
      Canvas canvas = new Canvas(image);
      // Shifting by the clipped bounds lets the root draw in window coordinates while only the
      // bounded area lands in the bitmap.
      canvas.translate(-bounds.left, -bounds.top);
      root.draw(canvas);
      drawTextureViews(root, canvas);
    } catch (RuntimeException error) {
      image.recycle();
      done.accept(
          null, "android: drawing the window failed (" + error.getMessage() + ")");
      return;
    }
    // Drawing happened on the calling thread; only the PNG encoding moves to the worker, which
    // then owns and recycles the bitmap.
    worker().post(() -> {
      try {
        encode(image, done);
      } finally {
        image.recycle();
      }
    });
  }

  /**
   * Walks the tree depth first and skips hidden subtrees. Each frame is drawn at the TextureView's
   * window-space bounds, which the canvas translation maps into the bitmap, and later views draw
   * over earlier ones.
   */
  private static void drawTextureViews(View view, Canvas canvas) {
    if (!view.isShown()) return;
    if (view instanceof TextureView) {
      TextureView texture = (TextureView) view;
      if (texture.isAvailable() && texture.getWidth() > 0 && texture.getHeight() > 0) {
        Bitmap frame = texture.getBitmap();
        if (frame != null) {
          try {
            canvas.drawBitmap(frame, null, bounds(texture), null);
          } finally {
            // getBitmap returns a new bitmap on each call, so it is freed right after drawing.
            frame.recycle();
          }
        }
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        drawTextureViews(group.getChildAt(i), canvas);
      }
    }
  }
}
