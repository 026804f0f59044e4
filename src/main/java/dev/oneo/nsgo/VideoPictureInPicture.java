/*
 * Lets at most one registered video own Android Picture in Picture at a time, and reports each
 * video's state to it as JSON. Videos register through changed, and commands arrive through
 * command. The host forwards window, user-leave, transition and mode-change callbacks. Starting
 * moves the owner from its inline parent into a black full-size layer on the host and opens a
 * media session; finish undoes both and puts the video back at its old index. Every path ends in
 * publish, which sends a node its state only when that state has changed, and keeps error messages
 * tied to the node's generation.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Coordinates a single Picture in Picture owner among video nodes. */
final class VideoPictureInPicture {
	static final String EVENT = "nsgo:picture-in-picture";

	private final NsgoView host;
	/**
	 * Registered videos in registration order, each mapped to the last state string sent to it. A
	 * new entry holds an empty string, and publish never produces an empty key, so the first
	 * publish always goes out.
	 */
	private final java.util.LinkedHashMap<VideoNode, String> videos =
		new java.util.LinkedHashMap<>();
	/**
	 * The pending error for each node, keyed by identity and stamped with the node's generation,
	 * so an error from an older generation is dropped.
	 */
	private final java.util.IdentityHashMap<VideoNode, Failure> failures =
		new java.util.IdentityHashMap<>();

	private static final class Failure {
		final long generation;
		final String message;
		Failure(VideoNode node, String message) {
			generation = node.pictureInPictureGeneration();
			this.message = message;
		}
	}

	/**
	 * owner is the node that holds Picture in Picture. starting covers the gap between prepare and
	 * the system confirming the mode, and stopping covers the gap between asking to leave and the
	 * mode ending. finish clears all of them.
	 */
	private VideoNode owner;
	private boolean active;
	private boolean starting;
	private boolean stopping;
	private FrameLayout presentation;
	/**
	 * Where the owner lived before it was moved, so finish can put it back. sourceRect holds its
	 * on-screen bounds taken before the move.
	 */
	private ViewGroup inline;
	private ViewGroup.LayoutParams inlineParams;
	private int inlineIndex;
	private Rect sourceRect;
	private MediaSession session;

	VideoPictureInPicture(NsgoView host) {
		this.host = host;
	}

	/**
	 * Needs a live activity, the device feature and the manifest flag checked below. A failed
	 * lookup counts as unsupported.
	 */
	boolean supported() {
		Activity activity = host.activity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed() ||
			!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
			return false;
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(
				activity.getComponentName(), 0);
			// The activity must declare Picture in Picture support in its manifest.
			return (info.flags & 0x400000) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The current owner stays possible even while the app is in Picture in Picture. Any other node
	 * needs no owner and a visible, focused host that is not already in Picture in Picture.
	 */
	private boolean possible(VideoNode node) {
		if (!supported() || !node.pictureInPictureEnabled() ||
			!node.pictureInPictureReady())
			return false;
		if (owner == node) return true;
		return owner == null && host.isAttachedToWindow() && host.isShown() &&
			host.activity().hasWindowFocus() &&
			!host.activity().isInPictureInPictureMode();
	}

	/**
	 * Unregistering also forgets the node's errors and stops it if it is the owner. The node is
	 * published even when it is no longer registered, so it still learns its final state.
	 */
	void changed(VideoNode node) {
		if (node.pictureInPictureEnabled()) {
			if (!videos.containsKey(node)) videos.put(node, "");
		} else {
			videos.remove(node);
			failures.remove(node);
			if (owner == node) stop(node);
		}
		updateAutomatic();
		updateSession();
		publish(node, "");
	}

	/**
	 * Returns the last node, in registration order, that wants automatic entry and is playing and
	 * ready. While a node owns, only the owner can be chosen.
	 */
	private VideoNode automatic() {
		VideoNode best = null;
		for (VideoNode node : videos.keySet())
			if (node.automaticPictureInPicture() && node.isPlaying() &&
				node.pictureInPictureReady() && supported() &&
				(owner == null || owner == node)) best = node;
		return best;
	}

	private PictureInPictureParams params(VideoNode node, boolean autoEnter) {
		PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
		if (node != null && node.pictureWidth() > 0 && node.pictureHeight() > 0) {
			// A 1920 by 1080 picture gives 1.7778 and the ratio 17778/10000; a 4000 by 1000
			// picture gives 4.0, which is clamped to 2.39 and becomes 23900/10000.
			double ratio = (double) node.pictureWidth() / node.pictureHeight();
			// Clamp to the aspect ratio range Android accepts for Picture in Picture.
			ratio = Math.max(1.0 / 2.39, Math.min(2.39, ratio));
			builder.setAspectRatio(new Rational(Math.max((int) Math.ceil(10_000 / 2.39),
				(int) Math.round(ratio * 10_000)), 10_000));
			// The owner has already been moved into the full-size layer, so the bounds saved in
			// prepare are used for it. Other nodes use their current visible bounds, and get no
			// hint when they are not visible.
			Rect hint = owner == node && sourceRect != null ? sourceRect : new Rect();
			if (hint == sourceRect || node.getGlobalVisibleRect(hint))
				builder.setSourceRectHint(hint);
		}
		// Older versions get only the aspect ratio and the hint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setAutoEnterEnabled(autoEnter);
			builder.setSeamlessResizeEnabled(true);
		}
		return builder.build();
	}

	/**
	 * Keeps the activity's params in line with the owner, or with the best automatic candidate, so
	 * auto-enter follows them. Auto-enter is off while stopping, and the system's rejection of
	 * params is ignored.
	 */
	private void updateAutomatic() {
		if (!supported()) return;
		VideoNode node = owner != null ? owner : automatic();
		try {
			host.activity().setPictureInPictureParams(params(node,
				!stopping && node != null && node.automaticPictureInPicture() &&
				node.isPlaying()));
		} catch (IllegalArgumentException | IllegalStateException ignored) {
		}
	}

	/**
	 * 1 starts and 2 stops. Anything else is ignored, including a missing command (read as 0) or a
	 * value that is not an object.
	 */
	void command(VideoNode node, Object value) {
		if (!(value instanceof JSONObject)) return;
		int command = ((JSONObject) value).optInt("command");
		if (command == 1) start(node);
		else if (command == 2) stop(node);
	}

	/**
	 * A repeated start while the owner is already starting or active does nothing. Old errors are
	 * cleared first, so only a failure from this attempt is reported. prepare runs before the
	 * system call, so a refusal or exception must undo it through finish.
	 */
	private void start(VideoNode node) {
		if (owner == node && (active || starting)) return;
		failures.remove(node);
		if (!supported()) {
			// An unsupported device reports supported as false, without an error.
			publish(node, "");
			return;
		}
		if (!possible(node)) {
			publish(node, owner != null ? "another video owns Picture in Picture" :
				"the video is not ready for Picture in Picture");
			return;
		}
		prepare(node);
		try {
			if (!host.activity().enterPictureInPictureMode(
				params(node, node.automaticPictureInPicture() && node.isPlaying()))) {
				finish(false);
				publish(node, "Android refused to enter Picture in Picture");
			}
		} catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
			finish(false);
			publish(node, "could not enter Picture in Picture: " + e.getMessage());
		}
	}

	/**
	 * Does nothing while any node owns. Otherwise it claims ownership, moves the node, and
	 * schedules a check three seconds later that rolls back if the mode never started.
	 */
	private void prepare(VideoNode node) {
		if (owner != null) return;
		owner = node;
		starting = true;
		sourceRect = new Rect();
		// The bounds are taken while the node still sits at its inline position.
		node.getGlobalVisibleRect(sourceRect);
		// Move the video out of its inline parent into a full-size presentation layer.
		inline = (ViewGroup) node.getParent();
		inlineParams = node.getLayoutParams();
		inlineIndex = inline.indexOfChild(node);
		presentation = new FrameLayout(host.getContext());
		presentation.setBackgroundColor(Color.BLACK);
		host.addView(presentation, new FrameLayout.LayoutParams(-1, -1));
		node.hideControls();
		inline.removeView(node);
		presentation.addView(node, new FrameLayout.LayoutParams(-1, -1));
		updateSession();
		publishAll();
		// The check tests owner and starting again because modeChanged or finish may have run in
		// the meantime.
		host.postDelayed(() -> {
			Activity activity = host.activity();
			if (owner == node && starting &&
				(activity == null || !activity.isInPictureInPictureMode())) {
				finish(false);
				publish(node, "Android did not enter Picture in Picture");
			}
		}, 3000);
	}

	/**
	 * Only the owner can stop, and only once. Outside Picture in Picture, for example while still
	 * starting, the state is reset at once. Otherwise the activity is brought to the front and
	 * modeChanged(false) completes the stop. If that has not happened after three seconds,
	 * stopping is cleared and an error is reported, but ownership stays.
	 */
	private void stop(VideoNode node) {
		if (owner != node || stopping) return;
		Activity activity = host.activity();
		if (activity == null || !activity.isInPictureInPictureMode()) {
			finish(false);
			return;
		}
		stopping = true;
		// Drop auto-enter before bringing the activity back to the front.
		updateAutomatic();
		try {
			activity.startActivity(
				new Intent(activity, activity.getClass()).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			host.postDelayed(() -> {
				if (owner == node && stopping && activity.isInPictureInPictureMode()) {
					stopping = false;
					publish(node, "Android did not leave Picture in Picture");
				}
			}, 3000);
		} catch (RuntimeException e) {
			stopping = false;
			publish(node, "could not leave Picture in Picture: " + e.getMessage());
		}
	}

	boolean isActive() {
		// The starting window counts as active.
		return active || starting;
	}

	void windowChanged() {
		updateAutomatic();
		publishAll();
	}

	void mounted() {
		// Raises the presentation layer to the top of the host's children.
		if (presentation != null) presentation.bringToFront();
	}

	/** Enters Picture in Picture on leave where auto-enter is unavailable. */
	void userLeaving() {
		// API 31+ relies on the auto-enter params instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
		if (owner != null) return;
		VideoNode node = automatic();
		if (node != null) start(node);
	}

	/** Reparents the automatic video before the mode change. */
	void transitioning() {
		if (owner != null) return;
		VideoNode node = automatic();
		if (node != null) prepare(node);
	}

	void modeChanged(boolean active) {
		if (active) {
			// Entering the mode with no owner means the system entered on its own, so the
			// automatic candidate is claimed here. active is set only when some node owns.
			if (owner == null) {
				VideoNode node = automatic();
				if (node != null) prepare(node);
			}
			if (owner != null) failures.remove(owner);
			this.active = owner != null;
			starting = false;
			updateSession();
			publishAll();
		} else {
			finish(true);
		}
	}

	/**
	 * All flags are cleared before any view moves, so code running in between sees no owner. The
	 * session is released, params are refreshed and every registered node is republished. When
	 * leaving the mode, a restore action is posted to the former owner if its activity is still
	 * visible.
	 */
	private void finish(boolean restoreApp) {
		VideoNode node = owner;
		owner = null;
		stopping = false;
		starting = false;
		active = false;
		if (presentation != null) {
			if (node != null) {
				presentation.removeView(node);
				// A disposed node is not reinserted. If the node was child 3 and its parent now
				// has 2 children, it is added at index 2.
				if (!node.disposed() && inline != null)
					inline.addView(node, Math.min(inlineIndex, inline.getChildCount()),
						inlineParams);
			}
			host.removeView(presentation);
		}
		presentation = null;
		inline = null;
		inlineParams = null;
		sourceRect = null;
		if (session != null) { session.release(); session = null; }
		updateAutomatic();
		publishAll();
		// A former owner that is no longer registered is missed by publishAll, so it is published
		// here.
		if (node != null && !videos.containsKey(node)) publish(node, "");
		if (restoreApp && node != null && !node.disposed()) host.post(() -> {
			Activity activity = host.activity();
			if (activity == null || activity.isFinishing() ||
				host.getWindowVisibility() != View.VISIBLE) return;
			node.pictureInPictureState("{\"action\":\"restore\"}");
		});
	}

	/**
	 * Creates one session per ownership; its callbacks act on whichever node owns when they fire.
	 * Duration, play state and position are then pushed on every call.
	 */
	private void updateSession() {
		if (owner == null) return;
		if (session == null) {
			session = new MediaSession(host.getContext(), "NSGoVideo");
			session.setCallback(new MediaSession.Callback() {
				@Override public void onPlay() {
					if (owner != null) owner.start();
				}
				@Override public void onPause() {
					if (owner != null) owner.pause();
				}
				@Override public void onSeekTo(long milliseconds) {
					if (owner != null) owner.seek(milliseconds);
				}
			});
			session.setActive(true);
		}
		session.setMetadata(new MediaMetadata.Builder()
			.putLong(MediaMetadata.METADATA_KEY_DURATION, owner.getDuration()).build());
		session.setPlaybackState(new PlaybackState.Builder()
			.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
				PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO)
			.setState(owner.isPlaying() ? PlaybackState.STATE_PLAYING :
				PlaybackState.STATE_PAUSED, owner.getCurrentPosition(), 1.0f)
			.build());
	}

	private void publishAll() {
		for (VideoNode node : videos.keySet()) publish(node, "");
	}

	private void publish(VideoNode node, String error) {
		// A non-empty error replaces the stored one. An empty error keeps it, so later
		// republishing still carries the last error of the current generation.
		if (!error.isEmpty()) failures.put(node, new Failure(node, error));
		Failure failure = failures.get(node);
		if (failure != null && failure.generation != node.pictureInPictureGeneration()) {
			// Errors from an earlier generation of the node are forgotten.
			failures.remove(node);
			failure = null;
		}
		error = failure == null ? "" : failure.message;
		try {
			JSONObject state = new JSONObject()
				.put("supported", supported())
				.put("possible", possible(node))
				.put("active", owner == node && active)
				.put("error", error);
			String key = new JSONObject().put("state", state).toString();
			// Skip unchanged states.
			if (key.equals(videos.get(node))) return;
			// Only registered videos keep a deduplication entry.
			if (videos.containsKey(node)) videos.put(node, key);
			node.pictureInPictureState(key);
		} catch (JSONException e) {
			// All keys are literals and all values are booleans or strings, so a failure here is
			// unexpected.
			throw new AssertionError(e);
		}
	}
}
