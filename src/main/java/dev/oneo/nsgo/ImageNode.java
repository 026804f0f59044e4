/*
 * Displays one image request in two stacked ImageView layers, a placeholder underneath and the
 * source above, sharing one fit mode, position, tint, blur and sampling setting. configure
 * switches requests and settings, and the show methods install drawables. Every change funnels
 * through fit, which computes the layer's matrix and, before API 31, passes the resulting scale to
 * blurOld to rebuild a blurred copy. Each layer's Sharp keeps the unblurred drawable, so the blur
 * can be redone or removed without decoding again. decodeDrawable and decode are static helpers
 * that turn bytes into drawables sampled towards a target size.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.nio.ByteBuffer;

// One image element: it fades from a placeholder layer to the source
// layer, fits both natively for every resize, fit mode and position, and
// blurs them with a hardware RenderEffect on API 31 and later or with one
// cached blurred bitmap per layer on older releases. Animated GIF and WebP
// images decode through ImageDecoder into AnimatedImageDrawable instances,
// sampled down towards the requested size.
class ImageNode extends FrameLayout {
  private static final int DEFAULT_FADE = 300;

  // Whether both layers sample their bitmaps with nearest filtering
  // instead of linear filtering.
  boolean nearest;
  // The request currently painted or loading.
  int request;
  private boolean loaded;
  private int fade = DEFAULT_FADE;
  /**
   * Mode 0 falls into fit's default branch, which covers the frame.
   */
  private int mode = 0;
  private float xFraction = 0.5f;
  private float x;
  private float yFraction = 0.5f;
  private float y;
  /**
   * Blur radius; 0 or less means no blur.
   */
  private float blur;
  // The bitmap that pixel frames are copied into; dropped when the request
  // changes.
  private Bitmap pixels;

  private static final class Sharp {
    Drawable image;
    float radius;
    /**
     * A radius of 0 marks the cached copy as stale, so the next blurOld with a positive blur
     * rebuilds it.
     */
    float scale;
  }

  private final ImageView placeholder;
  private final ImageView source;
  // The unblurred image each layer shows, with the blur radius and scale
  // its cached blurred copy was built at; the blur is only emulated before
  // API 31.
  private final Sharp placeholderSharp = new Sharp();
  private final Sharp sourceSharp = new Sharp();

  ImageNode(Context context) {
    super(context);
    // Added in this order, so the source layer draws above the placeholder and can fade in over
    // it.
    placeholder = image(context);
    source = image(context);
  }

  // The image layers are not important for accessibility.
  private ImageView image(Context context) {
    ImageView view = new ImageView(context);
    view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setScaleType(ImageView.ScaleType.MATRIX);
    // -1 is MATCH_PARENT on both axes, so each layer spans the whole frame.
    addView(view, new LayoutParams(-1, -1));
    return view;
  }

  void configure(
      int request, int mode, float blur, int fadeMilliseconds, boolean nearest) {
    // Compared before the fields are overwritten; a mode change counts because stretched and
    // matrix modes blur at different scales.
    boolean blurChanged = mode != this.mode || blur != this.blur;
    boolean samplingChanged = this.nearest != nearest;
    this.nearest = nearest;
    this.mode = mode;
    // Zero or negative durations fall back to 300 ms, so a source always fades in.
    fade = fadeMilliseconds > 0 ? fadeMilliseconds : DEFAULT_FADE;
    // API 31 and later blur both layers with one hardware effect; older
    // devices keep both layers native and emulate blurred images once.
    if (Build.VERSION.SDK_INT >= 31 && blur != this.blur) {
      RenderEffect effect =
          blur > 0
              ? RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP)
              : null;
      placeholder.setRenderEffect(effect);
      source.setRenderEffect(effect);
    }
    // Assigned before the fits below, so blurOld sees the new radius.
    this.blur = blur;
    // A reassignment of the same request keeps the images already painted.
    if (blurChanged) {
      fit(placeholder);
      fit(source);
    }
    if (samplingChanged) {
      // Both the unblurred originals and the drawables currently shown, which may be blurred
      // copies, need the new filter flag.
      setSampling(placeholderSharp.image);
      setSampling(sourceSharp.image);
      setSampling(placeholder.getDrawable());
      setSampling(source.getDrawable());
    }
    if (request == this.request) {
      return;
    }
    this.request = request;
    // Cleared so showPlaceholder accepts placeholders for the new request again.
    loaded = false;
    // A reused node must not copy the next request's pixels into the old
    // bitmap.
    pixels = null;
    // Cancels a running fade whose end action would otherwise clear the new request's placeholder.
    source.animate().cancel();
    show(placeholder, null);
    show(source, null);
  }

  // The image position: fractions of the slack on each axis plus a direct
  // pixel displacement.
  void position(float xFraction, float x, float yFraction, float y) {
    if (this.xFraction == xFraction
        && this.x == x
        && this.yFraction == yFraction
        && this.y == y) {
      return;
    }
    this.xFraction = xFraction;
    this.x = x;
    this.yFraction = yFraction;
    this.y = y;
    // A change to any of the four values refits both layers; a call with unchanged values does
    // nothing.
    fit(placeholder);
    fit(source);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fit(placeholder);
    fit(source);
  }

  // Scales and places a layer's drawable for the fit mode. Fill mode (2)
  // and any image without an intrinsic size stretch to the frame (FIT_XY);
  // the other modes use an image matrix.
  private void fit(ImageView view) {
    Drawable drawable = view.getDrawable();
    int width = getWidth();
    int height = getHeight();
    // Before layout the size is zero; onSizeChanged calls fit again once the size is known.
    if (drawable == null || width == 0 || height == 0) {
      return;
    }
    float intrinsicWidth = drawable.getIntrinsicWidth();
    float intrinsicHeight = drawable.getIntrinsicHeight();
    if (mode == 2 || intrinsicWidth <= 0 || intrinsicHeight <= 0) {
      view.setScaleType(ImageView.ScaleType.FIT_XY);
      if (intrinsicWidth > 0 && intrinsicHeight > 0) {
        // A stretched image blurs at the mean of its two axis scales.
        blurOld(view, (width / intrinsicWidth + height / intrinsicHeight) / 2);
      }
      return;
    }
    // 1 contains, 4 only scales down, 3 keeps the intrinsic size and any
    // other mode covers the frame.
    float scale;
    switch (mode) {
      // Example: a 200x100 frame and a 400x400 image give scale 0.25 in mode 1, a 100x100 image,
      // while the default cover mode gives 0.5, a 200x200 image.
      case 1 -> scale = Math.min(width / intrinsicWidth, height / intrinsicHeight);
      case 4 -> scale = Math.min(Math.min(width / intrinsicWidth, height / intrinsicHeight), 1);
      case 3 -> scale = 1;
      default -> scale = Math.max(width / intrinsicWidth, height / intrinsicHeight);
    }
    // The slack on each axis is shared out by the position fractions, then
    // shifted by the pixel offset.
    float dx = width - intrinsicWidth * scale;
    float dy = height - intrinsicHeight * scale;
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    matrix.postTranslate(xFraction * dx + x, yFraction * dy + y);
    view.setScaleType(ImageView.ScaleType.MATRIX);
    view.setImageMatrix(matrix);
    blurOld(view, scale);
  }

  // Before API 31 a bitmap layer shows one cached blurred copy, rebuilt
  // only when the blur radius or the scale changes or a new image is shown.
  private void blurOld(ImageView view, float scale) {
    if (Build.VERSION.SDK_INT >= 31) {
      return;
    }
    // The Sharp is picked by layer, the same pairing show uses.
    Sharp sharp = view == placeholder ? placeholderSharp : sourceSharp;
    if (!(sharp.image instanceof BitmapDrawable)) {
      return;
    }
    if (blur <= 0) {
      // With no blur the layer returns to its original drawable; zeroing radius makes a later blur
      // rebuild the copy.
      if (view.getDrawable() != sharp.image) {
        view.setImageDrawable(sharp.image);
      }
      sharp.radius = 0;
      return;
    }
    // Both must match, because the emulated radius is measured in bitmap pixels, and those depend
    // on the displayed scale.
    if (sharp.radius == blur && sharp.scale == scale) {
      return;
    }
    sharp.radius = blur;
    sharp.scale = scale;
    BitmapDrawable image = (BitmapDrawable) sharp.image;
    Bitmap bitmap = image.getBitmap();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int intrinsicWidth = image.getIntrinsicWidth();
    int intrinsicHeight = image.getIntrinsicHeight();
    // How large one bitmap pixel is presented.
    float visualScale = scale * intrinsicWidth / Math.max(width, 1);
    // A blurred copy needs no more pixels than are presented, so a bitmap
    // shown smaller than its pixels shrinks first and the radius follows.
    float downscale = Math.min(visualScale, 1);
    if (downscale < 1) {
      int factorWidth = Math.max(1, Math.round(width * downscale));
      int factorHeight = Math.max(1, Math.round(height * downscale));
      bitmap = Bitmap.createScaledBitmap(bitmap, factorWidth, factorHeight, true);
    }
    // The radius is converted into the working bitmap's pixels: at visual scale 0.2 with downscale
    // 0.2 it stays unchanged, while at visual scale 2 with downscale 1 it halves, since each
    // bitmap pixel then covers two on screen.
    Bitmap blurred = Blur.blurred(bitmap, Blur.stackRadius(blur * downscale / visualScale));
    // Report the original intrinsic size so the fit stays unchanged.
    BitmapDrawable blurredDrawable =
        new BitmapDrawable(getResources(), blurred) {
          @Override
          public int getIntrinsicWidth() {
            return intrinsicWidth;
          }

          @Override
          public int getIntrinsicHeight() {
            return intrinsicHeight;
          }
        };
    // The new bitmap starts without filter flags; carry the crisp option
    // across the blur.
    if (nearest) {
      setSampling(blurredDrawable);
    }
    view.setImageDrawable(blurredDrawable);
  }

  // Switches bitmap and animated drawables between nearest and linear
  // sampling.
  private void setSampling(Drawable drawable) {
    if (drawable instanceof BitmapDrawable
        || drawable instanceof AnimatedImageDrawable) {
      // Filtering is the inverse of nearest, so nearest turns linear filtering off.
      drawable.setFilterBitmap(!nearest);
      drawable.invalidateSelf();
    }
  }

  // SRC_IN paints the color wherever the image is opaque, on both the
  // placeholder and the source. 0 clears the tint.
  void setTint(int color) {
    PorterDuffColorFilter filter =
        color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    placeholder.setColorFilter(filter);
    source.setColorFilter(filter);
  }

  // Once the source has been shown, a late placeholder is ignored.
  void showPlaceholder(Drawable drawable) {
    if (!loaded) {
      show(placeholder, drawable);
    }
  }

  void showSource(Drawable drawable) {
    // Set first, so a placeholder arriving during or after the fade is dropped.
    loaded = true;
    show(source, drawable);
    // Starting transparent makes each new source fade in over the placeholder for fade
    // milliseconds.
    source.setAlpha(0f);
    source.animate()
        .alpha(1f)
        .setDuration(fade)
        // Clear the placeholder only when the fade completes.
        .withEndAction(() -> show(placeholder, null));
  }

  // Paints one PixelFrame. A frame copied into the retained bitmap only
  // repaints it; a new bitmap becomes the source drawable.
  void showPixels(PixelFrame frame) {
    // pixels is null after a request change, so any bitmap returned then is treated as new.
    Bitmap bitmap = frame.copyInto(pixels);
    if (bitmap == null) {
      return;
    }
    if (pixels != bitmap) {
      pixels = bitmap;
      loaded = true;
      // Pixel frames skip the fade and appear at full opacity at once.
      source.setAlpha(1f);
      show(source, new BitmapDrawable(getResources(), pixels));
    } else {
      // The same bitmap changed in place: rebuild the emulated blur and
      // repaint.
      if (Build.VERSION.SDK_INT < 31 && blur > 0) {
        // Zeroing the radius forces blurOld to rebuild the copy even though blur and scale are
        // unchanged.
        sourceSharp.radius = 0;
        fit(source);
      }
      source.invalidate();
    }
  }

  private void show(ImageView view, Drawable image) {
    Drawable drawable = view.getDrawable();
    // Stop an animation that is being replaced.
    if (drawable instanceof AnimatedImageDrawable
        && drawable != image) {
      AnimatedImageDrawable animation = (AnimatedImageDrawable) drawable;
      animation.stop();
    }
    (view == placeholder ? placeholderSharp : sourceSharp).image = image;
    (view == placeholder ? placeholderSharp : sourceSharp).radius = 0;
    // Fresh drawables start without filter flags; re-apply the crisp
    // option.
    if (nearest) {
      setSampling(image);
    }
    view.setImageDrawable(image);
    // fit runs after the drawable is set, because it measures view.getDrawable.
    fit(view);
    // Animated images play once shown.
    if (image instanceof AnimatedImageDrawable) {
      AnimatedImageDrawable animation = (AnimatedImageDrawable) image;
      animation.start();
    }
  }

  // A decoded drawable with the image's full size before sampling.
  static final class Decoded {
    Drawable drawable;
    int width;
    int height;
  }

  static Decoded decodeDrawable(Context context, byte[] bytes, float density, int width, int height) {
    Decoded result = new Decoded();
    // Only GIF and WebP containers try ImageDecoder; all other bytes go straight to BitmapFactory.
    if (animatable(bytes)) {
      try {
        Drawable drawable = ImageDecoder.decodeDrawable(
            ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
            (decoder, info, source) -> {
              // The header callback runs before any pixels are decoded, so the full size is
              // recorded even though the pixels are sampled.
              result.width = info.getSize().getWidth();
              result.height = info.getSize().getHeight();
              // Halve while the halved image still covers the requested size.
              int sample = 1;
              // Example: a 1000x800 image for a 200x200 request tries 2 (500x400) and 4 (250x200),
              // stops at 8 because 125 is below 200, and samples by 4.
              while (result.width / (sample * 2) >= Math.max(width, 1)
                  && result.height / (sample * 2) >= Math.max(height, 1)) {
                sample *= 2;
              }
              decoder.setTargetSampleSize(sample);
            });
        // A still image yields some other drawable and falls through to the bitmap path, as does
        // any decode failure.
        if (drawable instanceof AnimatedImageDrawable) {
          result.drawable = drawable;
          return result;
        }
      } catch (Exception ignored) {
      }
    }
    int[] decodedSize = new int[2];
    Bitmap bitmap = decode(bytes, density, width, height, decodedSize);
    if (bitmap == null) {
      // null means the bytes could not be read as an image.
      return null;
    }
    result.drawable = new BitmapDrawable(context.getResources(), bitmap);
    result.width = decodedSize[0];
    result.height = decodedSize[1];
    return result;
  }

  private static boolean animatable(byte[] value) {
    // GIF87a/GIF89a and RIFF-WEBP are told apart by their fixed container
    // markers.
    boolean gif = value.length >= 6
        && value[0] == 'G'
        && value[1] == 'I'
        && value[2] == 'F'
        && value[3] == '8';
    boolean webp = value.length >= 12
        && value[0] == 'R'
        && value[1] == 'I'
        && value[2] == 'F'
        && value[3] == 'F'
        && value[8] == 'W'
        && value[9] == 'E'
        && value[10] == 'B'
        && value[11] == 'P';
    return gif || webp;
  }

  // Decodes with the largest power-of-two sample size that still covers
  // the requested size on both axes, writing the full size into
  // decodedSize.
  static Bitmap decode(
      byte[] bytes, float density, int width, int height, int[] decodedSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    // Bounds decoding leaves non-positive sizes when the bytes are not a readable image.
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }
    decodedSize[0] = options.outWidth;
    decodedSize[1] = options.outHeight;
    int sample = 1;
    while (options.outWidth / (sample * 2) >= Math.max(width, 1)
        && options.outHeight / (sample * 2) >= Math.max(height, 1)) {
      sample *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    // The density shrinks with the sample so the bitmap keeps its drawn
    // size; at least 1, since 0 means no density.
    if (bitmap != null) {
      // 160 is the baseline density, so density 2 at sample 1 tags the bitmap 320; at sample 4 it
      // tags 80, and the quarter-size bitmap still draws at the original size.
      bitmap.setDensity(Math.max(1, Math.round(160 * density / sample)));
    }
    return bitmap;
  }
}
