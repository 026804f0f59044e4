/*
 * Runs one camera scan for the view, keyed by surface and count. start checks for an activity, the
 * manifest entry and the runtime grant; if the grant is missing it asks for it and waits for
 * permissionResult. Otherwise it shows a full-screen dialog and starts a background handler
 * thread. When the preview texture is ready, open picks a camera and frame size, capture streams
 * to both the preview and an ImageReader, and frame reports luminance (status 0). close, fail and
 * stop all go through end, which tears down only once and decides whether a status 1 or 2 report
 * is still owed; gone runs on that first end.
 */
package dev.oneo.nsgo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The barcode scanner: a full-screen camera preview in a modal {@link Dialog},
 * its frames' luminance handed to the view from a background
 * {@link HandlerThread}.
 */
final class Scanner {
    /** The {@code requestPermissions} request code of the scanner's runtime ask. */
    static final int PERMISSION_REQUEST = 28281;

    /** At most one frame is reported per this many milliseconds. */
    private static final long FRAME_INTERVAL_MS = 200;
    /** The longest side a frame size may have; see {@link #frameSize}. */
    private static final int MAX_SIDE = 960;

    /**
     * Used to find the current activity, to post failures from the camera thread, and to send
     * every report.
     */
    private final NsgoView view;
    /**
     * Together with count, these form the request key: every report carries them, and answers
     * compares them.
     */
    private final int surface;
    private final int count;
    /**
     * Run exactly once, from the first call to end, whichever path caused it.
     */
    private final Runnable gone;

    /**
     * UI-side state created by show; end dismisses the dialog and clears it.
     */
    private Dialog dialog;
    private TextureView preview;
    /**
     * The background looper; camera callbacks, the reader listener and the final teardown all run
     * on its handler, camera.
     */
    private HandlerThread thread;
    private Handler camera;
    /**
     * Filled in from camera-thread callbacks. end clears these and closes them on the camera
     * thread.
     */
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    /** The frame size the view is fitted for. */
    private Size size;
    /** The degrees the sensor image needs to rotate to stand upright. */
    private int sensorOrientation;

    /**
     * Uptime of the last reported frame; it is written on the camera thread. It starts at 0, so
     * the first frame passes the throttle.
     */
    private volatile long lastFrame;
    /**
     * Set once by end. Late callbacks (onOpened, onConfigured, frame, permissionResult) check it
     * and drop their work.
     */
    private boolean ended;

    /**
     * Does nothing with the camera; nothing opens until start.
     */
    Scanner(NsgoView view, int surface, int count, Runnable gone) {
        this.view = view;
        this.surface = surface;
        this.count = count;
        this.gone = gone;
    }

    /** Whether scanning can happen here at all: the device has a camera AND
     *  the APK's own manifest asks for the CAMERA permission. */
    static boolean available(Context context) {
        // declaresCamera is only consulted when the device reports a camera.
        return Services.hasCamera(context) && declaresCamera(context);
    }

    /** Whether the APK's manifest lists {@code android.permission.CAMERA}. */
    private static boolean declaresCamera(Context context) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; it is null when
            // the manifest requests nothing.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot look itself up, it is treated as not declaring the permission.
            return false;
        }
    }

    /** The pending request's key: a result for another surface or stale count
     *  is not ours to answer. */
    boolean answers(int surface, int count) {
        // Both parts must match, so an answer to an earlier request with the same surface is
        // ignored.
        return this.surface == surface && this.count == count;
    }

    /** Opens the scanner, asking the permission first when it is missing. */
    void start(Activity activity) {
        // fail works before show, because end skips the null dialog and handler.
        if (activity == null) {
            fail("no activity shows the camera");
            return;
        }
        // Checked before the runtime request, so an undeclared permission ends in a clear failure
        // message.
        if (!declaresCamera(activity)) {
            fail("the app's manifest asks for no CAMERA (nsgo.yaml's android.permissions)");
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns without showing anything; the outcome comes back through permissionResult,
            // matched by PERMISSION_REQUEST.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
            return;
        }
        show(activity);
    }

    /** Continues {@link #start} once the permission request is answered. */
    void permissionResult(boolean granted) {
        // The scan may have ended while the permission prompt was up; in that case there is
        // nothing left to continue.
        if (ended) {
            return;
        }
        // The activity is looked up again rather than kept from start, because the one shown then
        // may be gone.
        Activity activity = view.activity();
        if (!granted || activity == null) {
            fail("camera access denied");
            return;
        }
        show(activity);
    }

    private void show(Activity activity) {
        // Converts the dp sizes below to pixels. At density 2, the padding is 24 px and the bottom
        // margin is 96 px.
        float density = activity.getResources().getDisplayMetrics().density;

        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.BLACK);
        preview = new TextureView(activity);
        content.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription(activity.getString(android.R.string.cancel));
        close.setBackground(new ColorDrawable(0x66000000));
        int pad = Math.round(12 * density);
        close.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        closeParams.bottomMargin = Math.round(48 * density);
        content.addView(close, closeParams);
        // Both the close button and a dialog cancel (such as back) end the scan with the
        // user-closed report.
        close.setOnClickListener(v -> close());

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setOnCancelListener(d -> close());
        if (dialog.getWindow() != null) {
            // Keeps the display awake while the dialog is showing.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        dialog.show();

        // Started after the dialog is shown. Every camera callback below is posted to this looper,
        // not the UI thread.
        thread = new HandlerThread("nsgo-scan");
        thread.start();
        camera = new Handler(thread.getLooper());

        // The camera opens only once the preview's SurfaceTexture exists, because the capture
        // session needs it as an output.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                open(activity, texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // The view was resized, so the center-crop transform is recomputed.
                fit(activity);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    private void open(Activity activity, SurfaceTexture texture) {
        // The scan may have closed before the texture became available.
        if (ended) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = null;
            // Keeps the first camera as a fallback, takes the first back-facing one, then stops.
            // With ids [front, back], it picks back; with only front cameras, it picks the first.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(candidate);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (id == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    id = candidate; // prefer the back camera
                }
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    break;
                }
            }
            if (id == null) {
                fail("this device has no camera");
                return;
            }
            CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // If the orientation is unreported, the sensor is assumed to be rotated 90 degrees.
            sensorOrientation = orientation == null ? 90 : orientation;
            StreamConfigurationMap map =
                    chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The reader and the preview buffer use the same size, so the frames and the preview
            // share one aspect ratio.
            size = frameSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            // Can run before the view has been laid out; fit posts its work and skips zero sizes.
            fit(activity);

            // Holds two images. frame takes only the latest one and closes it, so the queue never
            // fills.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::frame, camera);

            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // The scan ended while the device was opening, so it is closed at once and not
                    // stored.
                    synchronized (Scanner.this) {
                        if (ended) {
                            opened.close();
                            return;
                        }
                        device = opened;
                        previewSurface = new Surface(texture);
                        capture(previewSurface);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice closed) {
                    closed.close();
                    // fail is routed through the view rather than called here on the camera
                    // thread, because it dismisses the dialog.
                    view.post(() -> fail("the camera was disconnected"));
                }

                @Override
                public void onError(CameraDevice closed, int code) {
                    closed.close();
                    view.post(() -> fail("the camera failed (" + code + ")"));
                }
            }, camera);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // open runs from the texture callback, so it fails directly. A null message becomes
            // the text "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    /** The largest size at most {@link #MAX_SIDE} on its longest side; the
     *  smallest when every offering is larger. */
    private static Size frameSize(Size[] sizes) {
        // Tracks two candidates in one pass: the largest by area within MAX_SIDE, and the smallest
        // by area overall. Areas are longs so large sizes cannot overflow.
        Size within = null;
        Size smallest = null;
        for (Size candidate : sizes) {
            long area = (long) candidate.getWidth() * candidate.getHeight();
            if (smallest == null
                    || area < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = candidate;
            }
            if (Math.max(candidate.getWidth(), candidate.getHeight()) <= MAX_SIDE
                    && (within == null
                        || area > (long) within.getWidth() * within.getHeight())) {
                within = candidate;
            }
        }
        // With 1920x1080, 1280x720, 960x540 and 640x480, this returns 960x540. If every size is
        // over 960, it returns the smallest-area size.
        return within != null ? within : smallest;
    }

    /** Scales the preview buffer to fill the view center-cropped, keeping the
     *  frame's aspect ratio. */
    private void fit(Activity activity) {
        // Nothing to fit until open has chosen a size.
        if (preview == null || size == null) {
            return;
        }
        // Posted so it runs on the UI thread after layout; a view not yet measured reports zero
        // and is skipped.
        preview.post(() -> {
            float viewWidth = preview.getWidth();
            float viewHeight = preview.getHeight();
            if (viewWidth == 0 || viewHeight == 0) {
                return;
            }
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // The buffer's sides swap when a 0/180 display meets a 90/270 sensor, or a 90/270
            // display meets a 0/180 sensor.
            boolean swapped = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                    == (sensorOrientation % 180 != 0);
            float bufferWidth = swapped ? size.getHeight() : size.getWidth();
            float bufferHeight = swapped ? size.getWidth() : size.getHeight();
            // The max scale covers the view on both axes and crops the overflow. Example:
            // portrait, sensor 90, size 960x720 gives a 720x960 buffer; in a 1080x2200 view the
            // scale is max(1.5, 2.29) = 2.29, giving 1650x2200, so x is scaled by 1.53 and y by 1.
            float scale = Math.max(viewWidth / bufferWidth, viewHeight / bufferHeight);

            // The buffer is already stretched to the view's bounds; the matrix
            // rescales it, about the view's center, to the cropped size.
            Matrix matrix = new Matrix();
            matrix.setScale(
                    bufferWidth * scale / viewWidth,
                    bufferHeight * scale / viewHeight,
                    viewWidth / 2, viewHeight / 2);
            preview.setTransform(matrix);
        });
    }

    private void capture(Surface surface) {
        try {
            // Both surfaces are request targets and also session outputs; a target missing from
            // the session would make the request fail.
            CaptureRequest.Builder request =
                    device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            request.addTarget(reader.getSurface());
            // Continuous autofocus keeps near and far codes sharp without any trigger request.
            request.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            device.createCaptureSession(Arrays.asList(surface, reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            // The scan ended during configuration, so the session is closed rather
                            // than kept.
                            if (ended) {
                                configured.close();
                                return;
                            }
                            session = configured;
                            try {
                                // Repeats until end closes the session; every capture fills both
                                // the preview and the reader.
                                configured.setRepeatingRequest(request.build(), null, camera);
                            } catch (CameraAccessException | IllegalStateException e) {
                                view.post(() -> fail(String.valueOf(e.getMessage())));
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            view.post(() -> fail("the camera could not be configured"));
                        }
                    }, camera);
        } catch (CameraAccessException | IllegalStateException e) {
            view.post(() -> fail(String.valueOf(e.getMessage())));
        }
    }

    /** A new frame, on the camera thread: at most one per
     *  {@link #FRAME_INTERVAL_MS}, its luminance plane is copied tightly packed
     *  and reported to the view. */
    private void frame(ImageReader reader) {
        // Returns null when no new image is waiting; older queued images are dropped.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            long now = SystemClock.uptimeMillis();
            // Throttle example: with lastFrame 1000, a frame at 1150 is dropped and one at 1200 is
            // reported. The finally still closes a dropped image.
            if (ended || now - lastFrame < FRAME_INTERVAL_MS) {
                return;
            }
            lastFrame = now;
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane luma = image.getPlanes()[0]; // Y: 0..255, no conversion
            ByteBuffer buffer = luma.getBuffer();
            int stride = luma.getRowStride();
            int pixel = luma.getPixelStride();
            // The output is width*height bytes, with no row padding or pixel gaps.
            byte[] data = new byte[width * height];
            // Fast path for a plane that is already packed; it copies no more than the buffer
            // holds.
            if (pixel == 1 && stride == width) {
                buffer.get(data, 0, Math.min(data.length, buffer.remaining()));
            } else {
                // General path: each row is read from its stride offset, and every pixel-th byte
                // is taken. For width 640 and stride 704, each row yields its first 640 bytes.
                byte[] row = new byte[stride];
                for (int y = 0; y < height; y++) {
                    buffer.position(y * stride);
                    // The last row may be shorter than a full stride, so the read is clamped to
                    // what remains; the x guard stops at the bytes actually read.
                    int read = Math.min(stride, buffer.remaining());
                    buffer.get(row, 0, read);
                    for (int x = 0; x < width && x * pixel < read; x++) {
                        data[y * width + x] = row[x * pixel];
                    }
                }
            }
            // Status 0: a frame.
            view.scanReport(surface, count, 0, stream -> {
                // The payload is width, height, byte count, then the packed bytes.
                stream.writeInt(width);
                stream.writeInt(height);
                stream.writeInt(data.length);
                stream.write(data);
            });
        } finally {
            // Images must be closed, or the two-image reader stops delivering frames.
            image.close();
        }
    }

    /** The user closed the scanner. */
    void close() {
        // The report is sent only if this call is the one that ended the scan, so repeated closes
        // report once.
        if (end()) {
            // Status 1: closed by the user.
            view.scanReport(surface, count, 1, null);
        }
    }

    /** Ends the scan without a report. */
    void stop() {
        // Used when a report is not wanted; gone still runs.
        end();
    }

    private void fail(String message) {
        // Sends nothing if the scan has already ended, so only the first failure is reported.
        if (end()) {
            // Status 2: failed, with the message.
            view.scanReport(surface, count, 2,
                    stream -> Protocol.writeString(stream, message));
        }
    }

    /** Tears everything down exactly once; whether it WAS the first end
     *  decides if the caller still owes a report. */
    private synchronized boolean end() {
        if (ended) {
            return false;
        }
        // Set before anything is released, so camera-thread callbacks that run afterwards bail
        // out.
        ended = true;
        // The fields are snapshotted and cleared here; the releases are posted to the camera
        // thread, after any work already queued there.
        Handler handler = camera;
        CameraCaptureSession closingSession = session;
        CameraDevice closingDevice = device;
        ImageReader closingReader = reader;
        Surface closingSurface = previewSurface;
        HandlerThread closingThread = thread;
        session = null;
        device = null;
        reader = null;
        previewSurface = null;
        if (handler != null) {
            handler.post(() -> {
                if (closingSession != null) {
                    closingSession.close();
                }
                if (closingDevice != null) {
                    closingDevice.close();
                }
                if (closingReader != null) {
                    closingReader.close();
                }
                if (closingSurface != null) {
                    closingSurface.release();
                }
                if (closingThread != null) {
                    // Quit last and safely, so the release message itself still runs.
                    closingThread.quitSafely();
                }
            });
        }
        if (dialog != null) {
            // Detached before dismissing, so the dialog can no longer route into close.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
        // Runs on every first end, including failures that happen before show.
        gone.run();
        return true;
    }
}
