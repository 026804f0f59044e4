/*
 * Keeps the app's overlay windows in a SparseArray keyed by id, each a TYPE_APPLICATION_OVERLAY
 * window holding its own NsgoView built from the first view. Requests come in with a view, which
 * is matched to its entry by view.surface() and then by identity, and outcomes go back through the
 * first view as messages tagged 16 carrying the id, a kind byte and a reason. A successful open
 * starts an app-op watch, and the window's first visible frame starts OverlayService. Losing the
 * permission, the service ending or a failed add closes windows, and closing the last one stops
 * the watch and the service. Permission questions that opened the settings page wait in a list
 * until returned() runs.
 */
package dev.oneo.nsgo;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's overlay windows, drawn over other apps with the `SYSTEM_ALERT_WINDOW` permission. Each one is opened and addressed by id; sizes and positions cross the link in dp.
 */
final class Overlays {
	static final String PERMISSION = "android.permission.SYSTEM_ALERT_WINDOW";

	/**
	 * One open window. The layout params are kept and reused for every later update. width and
	 * height hold the requested size in pixels before clamping, while params hold the clamped
	 * values, so a later fit can grow the window back when room returns.
	 */
	private static final class Overlay {
		final int id;
		final NsgoView view;
		final WindowManager windows;
		final WindowManager.LayoutParams params;
		/**
		 * Fixed when the window opens; command 4 requests focus only when this is true.
		 */
		final boolean focusable;

		/**
		 * Set by the open behavior and by commands 2 to 4; visibility() uses it so a window hidden
		 * on request is not closed when its view goes GONE.
		 */
		boolean hidden;
		int width, height;

		Overlay(int id, NsgoView view, WindowManager windows, WindowManager.LayoutParams params, boolean focusable) {
			this.id = id;
			this.view = view;
			this.windows = windows;
			this.params = params;
			this.focusable = focusable;
		}
	}

	private final NsgoView first;
	/**
	 * Every lookup by view reads view.surface() and then checks identity, so a view that only
	 * shares the key with an entry is ignored.
	 */
	private final SparseArray<Overlay> open = new SparseArray<>();
	/**
	 * Pairs of asking view and sequence number, held until returned() answers them.
	 */
	private final ArrayList<Object[]> asks = new ArrayList<>();
	/**
	 * True from a successful startService() until stopService() or serviceEnded(); it keeps the
	 * service from being started twice.
	 */
	private boolean serviceStarted;

	Overlays(NsgoView first) {
		this.first = first;
	}

	NsgoView view(int id) {
		Overlay overlay = open.get(id);
		return overlay == null ? null : overlay.view;
	}

	void preferFrameRate(int id, float value) {
		Overlay overlay = open.get(id);
		// An unchanged rate skips the layout update; a failed update is ignored, but the new rate
		// stays in params and goes out with the next update.
		if(overlay == null || overlay.params.preferredRefreshRate == value) return;
		overlay.params.preferredRefreshRate = value;
		try {
			overlay.windows.updateViewLayout(overlay.view, overlay.params);
		} catch(IllegalArgumentException | SecurityException ignored) {
		}
	}

	/** The open window's view that holds the element, or null. */
	NsgoView holder(int element) {
		for(int i = 0; i < open.size(); i++) if(open.valueAt(i).view.holds(element)) return open.valueAt(i).view;
		return null;
	}

	boolean any() {
		return open.size() > 0;
	}

	void redrawCanvases() {
		for(int i = 0; i < open.size(); i++) open.valueAt(i).view.redrawCanvases();
	}

	void environment() {
		for(int i = 0; i < open.size(); i++) open.valueAt(i).view.environment();
	}

	private boolean declared() {
		Context context = first.getContext();
		try {
			// Reads the permissions this package requests; a package that cannot be found counts
			// as not declaring the permission.
			String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return permissions != null && Arrays.asList(permissions).contains(PERMISSION);
		} catch(PackageManager.NameNotFoundException ignored) {
			return false;
		}
	}

	/** 2 when the manifest does not declare the permission, 1 when it is granted, 0 otherwise. */
	private int permission() {
		if(!declared()) return 2;
		return Settings.canDrawOverlays(first.getContext()) ? 1 : 0;
	}

	/**
	 * Answers the permission question. Only the first view opens the settings page; its answer then waits until the app comes back.
	 */
	void permission(NsgoView from, long seq, boolean open) {
		int permission = permission();
		// The settings page opens only when it was asked for, the permission is declared but not
		// granted, the asker is the first view and the page actually started; in every other case
		// the answer is sent at once, so an overlay view asking with open set still gets 0
		// immediately.
		if(open && permission == 0 && from == first && openSetting()) {
			asks.add(new Object[]{from, seq});
			return;
		}
		from.answerOverlayPermission(seq, permission);
	}

	private boolean openSetting() {
		Context activity = first.activity();
		Context start = activity != null ? activity : first.getContext();
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + start.getPackageName()));
		// Without an activity the page is started from a plain context, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		if(activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			start.startActivity(intent);
			return true;
		} catch(RuntimeException e) {
			Log.w("nsgo", "the overlay permission's setting does not open", e);
			return false;
		}
	}

	/** The app is back in front: the questions put on hold are answered and, without the permission, every window is closed. */
	void returned() {
		int permission = permission();
		// Every held question gets the same answer, read once after coming back.
		for(Object[] ask : asks) ((NsgoView) ask[0]).answerOverlayPermission((Long) ask[1], permission);
		asks.clear();
		// Any state other than granted, including an undeclared permission, closes every window
		// with reason 3.
		if(permission != 1) endAll(3);
	}

	void open(int id, float width, float height, float x, float y, int behavior) {
		// A second open with an id already in use is ignored and reports nothing.
		if(open.get(id) != null) return;
		int permission = permission();
		if(permission != 1) {
			// No window is made: an undeclared permission reports 2, one not granted reports 1.
			ended(id, permission == 2 ? 2 : 1);
			return;
		}

		// Protocol.flag reads options 1 to 5 from behavior: place at the given position, start
		// hidden, let touches through, focusable, and accessible.
		boolean at = Protocol.flag(behavior, 1), hidden = Protocol.flag(behavior, 2), click = Protocol.flag(behavior, 4);
		// A window that lets touches through is never focusable, even when asked to be.
		boolean focusable = Protocol.flag(behavior, 3) && !click;
		boolean accessible = Protocol.flag(behavior, 5);

		Context wrapped = windowContext();
		WindowManager windows = wrapped.getSystemService(WindowManager.class);
		NsgoView view = new NsgoView(wrapped, first, id);

		// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever is behind it.
		int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if(!focusable) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if(click) flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.setTitle("nsgo-overlay-" + id);
		if(click && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// a window that lets touches through must not be more opaque than the system allows
			InputManager inputs = wrapped.getSystemService(InputManager.class);
			if(inputs != null) params.alpha = Math.min(1F, inputs.getMaximumObscuringOpacityForTouch());
		}

		float density = view.density();
		// Sizes and positions arrive in dp; at density 2.75 a width of 200 becomes 550 pixels
		// before place clamps it.
		int initialWidth = Math.round(width * density), initialHeight = Math.round(height * density);
		place(windows, params, initialWidth, initialHeight, Math.round(x * density), Math.round(y * density), at);

		if(!accessible) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		if(hidden) view.setVisibility(View.GONE);

		Overlay overlay = new Overlay(id, view, windows, params, focusable);
		overlay.hidden = hidden;
		// The unclamped request is kept, unlike params, which place has already clamped.
		overlay.width = initialWidth;
		overlay.height = initialHeight;
		// The entry is registered before addView; if the add fails it is removed again, the view
		// released and reason 5 reported.
		open.put(id, overlay);
		try {
			windows.addView(view, params);
		} catch(RuntimeException e) {
			Log.w("nsgo", "overlay " + id + " cannot be added", e);
			open.remove(id);
			view.releaseOverlay();
			ended(id, 5);
			return;
		}
		// The watch starts only after a successful add.
		watch();
		view.sendStart();
		view.environment();
	}

	/**
	 * The app-op listener posts here, so recheck always runs on the main thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private AppOpsManager.OnOpChangedListener watcher;
	private final Runnable recheck = this::recheck;

	private static final long RECHECK_LATER_MS = 500L;

	/**
	 * While a window is open, watches the permission: when it is revoked the windows are closed. The check runs at once and again a little later.
	 */
	private void watch() {
		if(watcher != null) return;
		Context application = first.getContext().getApplicationContext();
		AppOpsManager operations = application.getSystemService(AppOpsManager.class);
		if(operations == null) return;
		String owner = application.getPackageName();
		AppOpsManager.OnOpChangedListener listener = (op, pack) -> {
			if(!owner.equals(pack)) return;
			// Removing first folds a burst of changes into one check now and one more after
			// RECHECK_LATER_MS.
			main.removeCallbacks(recheck);
			main.post(recheck);
			main.postDelayed(recheck, RECHECK_LATER_MS);
		};
		try {
			operations.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, owner, listener);
		} catch(RuntimeException e) {
			Log.w("nsgo", "the overlay permission cannot be watched", e);
			return;
		}
		// Kept only once watching has started, so a failed start is tried again on the next open.
		watcher = listener;
	}

	private void unwatch() {
		// Pending rechecks are dropped even when no watcher was registered.
		main.removeCallbacks(recheck);
		if(watcher == null) return;
		AppOpsManager operations = first.getContext().getApplicationContext().getSystemService(AppOpsManager.class);
		if(operations != null) operations.stopWatchingMode(watcher);
		watcher = null;
	}

	private void recheck() {
		// Acts only while windows remain open, and closes them all with reason 3.
		if(open.size() > 0 && !Settings.canDrawOverlays(first.getContext().getApplicationContext())) endAll(3);
	}

	/** The context the overlay windows are made with: a window context on the view's display where the API has it. */
	private Context windowContext() {
		Context application = first.getContext().getApplicationContext();
		Context context = application;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Display display = first.getDisplay();
			// A view not attached to a display falls back to the default display.
			if(display == null) display = application.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
			context = application.createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
		}

		// the application's theme, with a system theme for an app that declares none
		int theme = application.getApplicationInfo().theme;
		return new ContextThemeWrapper(context, theme != 0 ? theme : 16974121);
	}

	/** The screen in pixels, minus the system bars and the display cutout where the API tells them. */
	private static Rect usable(WindowManager windows) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics metrics = windows.getCurrentWindowMetrics();
			// Insets are taken ignoring visibility, so bars that are hidden still count; a 1080 by
			// 2400 screen with 80 on top and 48 at the bottom gives 0, 80, 1080, 2352.
			Insets mask = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			Rect bounds = new Rect(metrics.getBounds());
			bounds.left += mask.left;
			bounds.top += mask.top;
			bounds.right -= mask.right;
			bounds.bottom -= mask.bottom;
			return bounds;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		// Before API 30 the whole real display is used, with no insets removed.
		windows.getDefaultDisplay().getRealMetrics(metrics);
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	/** Clamps the pixel rectangle to the usable screen; without `at` the window is centred. */
	private static void place(WindowManager windows, WindowManager.LayoutParams params, int width, int height, int x, int y, boolean at) {
		Rect usable = usable(windows);
		// Each side is clamped between 1 and the usable size, so a zero or oversized request still
		// yields a valid window.
		width = Math.max(1, Math.min(width, usable.width()));
		height = Math.max(1, Math.min(height, usable.height()));
		if(at) {
			// The window is kept fully inside: with usable x from 0 to 1080 and width 500, an x of
			// 900 becomes min(900, 580) = 580.
			x = Math.min(Math.max(x, usable.left), usable.right - width);
			y = Math.min(Math.max(y, usable.top), usable.bottom - height);
		} else {
			// Centred: width 500 in a usable width of 1080 from 0 gives x = 290.
			x = usable.left + (usable.width() - width)/2;
			y = usable.top + (usable.height() - height)/2;
		}
		params.x = x;
		params.y = y;
		params.width = width;
		params.height = height;
	}

	/**
	 * Prefixes the given state with the overlay's id and its current frame in dp; null when the view is no open overlay.
	 */
	byte[] state(NsgoView view, byte[] present) {
		Overlay overlay = open.get(view.surface());
		if(overlay == null || overlay.view != view) return null;
		float density = view.density();
		// Before the first layout the view's width is 0, so the size placed in params is reported
		// instead.
		int width = view.getWidth() > 0 ? view.getWidth() : overlay.params.width;
		int height = view.getHeight() > 0 ? view.getHeight() : overlay.params.height;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			// Layout: int id, kind byte 1, then width, height, x and y as floats in dp, then the
			// given bytes; at density 2 a params.x of 100 is written as 50.
			stream.writeInt(overlay.id);
			stream.writeByte(1);
			stream.writeFloat(width/density);
			stream.writeFloat(height/density);
			stream.writeFloat(overlay.params.x/density);
			stream.writeFloat(overlay.params.y/density);
			stream.write(present);
		} catch(IOException unreachable) {
			// Writes to a ByteArrayOutputStream do not throw, so this is not expected to be
			// reached.
			throw new AssertionError(unreachable);
		}
		return buffer.toByteArray();
	}

	void command(NsgoView view, int command, float x, float y, float width, float height, boolean hasWindow, boolean hasSize) {
		Overlay overlay = open.get(view.surface());
		if(overlay == null || overlay.view != view) return;
		switch(command) {
			case 1: {
				// move and/or resize
				float density = view.density();
				WindowManager.LayoutParams params = overlay.params;
				// Without a size the earlier requested size stays, so a window shrunk by a small
				// screen can still grow back.
				if(hasSize) {
					overlay.width = Math.round(width * density);
					overlay.height = Math.round(height * density);
				}
				// Without a position the current one is kept, and it is clamped again against the
				// new size.
				place(overlay.windows, params, overlay.width, overlay.height, hasWindow ? Math.round(x * density) : params.x, hasWindow ? Math.round(y * density) : params.y, true);
				try {
					overlay.windows.updateViewLayout(view, params);
				} catch(IllegalArgumentException ignored) {
					// A failed layout update returns before the view is told its environment
					// changed.
					return;
				}
				view.environment();
				break;
			}
			case 2: case 4:
				overlay.hidden = false;
				view.setVisibility(View.VISIBLE);
				// 4 also takes the focus, when the window may have it
				if(command == 4 && overlay.focusable) view.requestFocus();
				break;
			case 3:
				overlay.hidden = true;
				view.setVisibility(View.GONE);
				break;
			case 5:
				// Closing on request uses reason 0, so nothing is reported back.
				close(overlay, 0);
				break;
			// Unknown commands are ignored.
			default:
		}
	}

	/** The usable screen may have changed under an open window: it is placed again, and updated only if it moved. */
	void fit(NsgoView view) {
		Overlay overlay = open.get(view.surface());
		if(overlay == null || overlay.view != view) return;
		WindowManager.LayoutParams params = overlay.params;
		int oldX = params.x, oldY = params.y, oldWidth = params.width, oldHeight = params.height;
		// Placed from the requested size, not the current clamped one, with the old position
		// clamped again.
		place(overlay.windows, params, overlay.width, overlay.height, oldX, oldY, true);
		// Nothing moved, so no layout update is made.
		if(params.x == oldX && params.y == oldY && params.width == oldWidth && params.height == oldHeight) return;
		try {
			overlay.windows.updateViewLayout(view, params);
		} catch(IllegalArgumentException ignored) {
		}
	}

	/** The window was shown or hidden: once shown the foreground service is started; hidden without the permission, the window is closed. */
	void visibility(NsgoView view, int visibility) {
		Overlay overlay = open.get(view.surface());
		if(overlay == null || overlay.view != view) return;
		if(visibility == View.VISIBLE) {
			// The service is started once; later shows do nothing here.
			if(serviceStarted) return;
			// the service is started after the window's first frame is committed
			Runnable first = () -> start(view, true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From API 29 the start waits for a committed frame, and the invalidate makes sure
				// a frame is drawn; earlier versions post to the view instead.
				view.getViewTreeObserver().registerFrameCommitCallback(first);
				view.invalidate();
			} else {
				view.post(first);
			}
			return;
		}
		// A window that goes non-visible without being hidden on request, while the permission is
		// gone, is closed with reason 3.
		if(!overlay.hidden && !Settings.canDrawOverlays(first.getContext())) close(overlay, 3);
	}

	private void start(NsgoView view, boolean retry) {
		Overlay overlay = open.get(view.surface());
		// Checked again because the window may have closed, or the service started, before this
		// callback ran.
		if(overlay == null || overlay.view != view || serviceStarted) return;
		if(startService()) return;
		// one more try a little later, then the window is closed
		if(retry) view.postDelayed(() -> start(view, false), 250L);
		else close(overlay, 5);
	}

	private boolean startService() {
		Context application = first.getContext().getApplicationContext();
		// The service's static fields are set before it is started, and wanted is cleared again on
		// every failure.
		OverlayService.owner = this;
		OverlayService.wanted = true;
		try {
			// A null component means no service in the manifest matched the intent.
			if(application.startForegroundService(new Intent(application, OverlayService.class)) == null) {
				Log.w("nsgo", "the app's manifest declares no OverlayService: nsgo build adds it with SYSTEM_ALERT_WINDOW in android.permissions");
				OverlayService.wanted = false;
				return false;
			}
		} catch(RuntimeException e) {
			Log.w("nsgo", "the overlay's foreground service does not start", e);
			OverlayService.wanted = false;
			return false;
		}
		serviceStarted = true;
		return true;
	}

	private void stopService() {
		if(!serviceStarted) return;
		serviceStarted = false;
		OverlayService.wanted = false;
		// If no service instance is running yet, clearing wanted is all that happens here.
		OverlayService service = OverlayService.running;
		if(service != null) service.stop();
	}

	/** The foreground service ended by itself: every window is closed. */
	void serviceEnded(boolean failed) {
		serviceStarted = false;
		OverlayService.wanted = false;
		// A failed service reports reason 5 for every window, a normal end reports 4.
		endAll(failed ? 5 : 4);
	}

	/**
	 * Always closes index 0, because close removes that entry and shifts the rest down.
	 */
	private void endAll(int reason) {
		while(open.size() > 0) close(open.valueAt(0), reason);
	}

	/** Closes every window without telling why, and stops watching and the service. */
	void closeAll() {
		// Reports nothing; unwatch and stopService run here as well because close never reaches
		// them when no window was open.
		endAll(0);
		unwatch();
		asks.clear();
		stopService();
	}

	/** Removes the window; a reason of 0 is not reported. The last window closed also ends the watch and the service. */
	private void close(Overlay overlay, int reason) {
		// Removed from the map before the view, so the count checked below already excludes this
		// window; a view that is no longer attached is ignored.
		open.remove(overlay.id);
		try {
			overlay.windows.removeView(overlay.view);
		} catch(IllegalArgumentException ignored) {
		}
		overlay.view.releaseOverlay();
		if(reason != 0) ended(overlay.id, reason);
		if(open.size() > 0) return;
		unwatch();
		stopService();
		// Runs only when the last window has closed.
		first.keeperEnded();
	}

	private void ended(int id, int reason) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			stream.writeInt(id);
			// Kind byte 2 marks an ended window, followed by the reason byte, then everything is
			// sent through the first view as SURFACE.
			stream.writeByte(2);
			stream.writeByte(reason);
		} catch(IOException unreachable) {
			throw new AssertionError(unreachable);
		}
		first.write(Protocol.SURFACE, buffer.toByteArray());
	}
}
