/*
 * Tracks one mouse or hover pointer over a host view and turns Android hover, touch and
 * modifier-key events into enter (5), leave (6) and move (49) reports for the ids that the host's
 * hitTest returns. hover and touch first record the position, modifiers and button. They then call
 * updateOver, which compares the new hit list with `over` and reports the difference. keyEvent
 * re-sends moves when only the modifiers change, and refresh hit-tests again at the last recorded
 * position. The same `inside` and `dragging` flags gate all of these paths. forget and reset trim
 * or clear the tracked ids without reporting any leave.
 */
package dev.oneo.nsgo;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

final class Mouse {
	/**
	 * Callbacks into the owning view: hasListeners decides whether an event is consumed, contains
	 * tests a point against the host, hitTest appends the ids under a point to out, and report
	 * delivers one event type to one id.
	 */
	interface Host {
		boolean hasListeners();

		boolean contains(float x, float y);

		void hitTest(float x, float y, List<Integer> out);

		void report(int id, int type, float x, float y, int mods, int button);
	}

	private final Host host;
	/**
	 * Ids that have been sent an enter and no leave yet, kept in hitTest order; leaves and moves
	 * walk this list in reverse.
	 */
	private final ArrayList<Integer> over = new ArrayList<>();
	/**
	 * Whether the pointer is within the host; when false, updateOver hit-tests nothing, and
	 * keyEvent and refresh do nothing.
	 */
	private boolean inside;
	/**
	 * Set on ACTION_DOWN only when the host has listeners; while set, touch accepts every later
	 * event even if it no longer looks like a mouse.
	 */
	private boolean dragging;
	private float lastX;
	private float lastY;
	private int lastMods;
	private int lastButton;

	Mouse(Host host) {
		this.host = host;
	}

	// Bits 5, 6 and 49: the mouse enter, leave and move event types.
	static boolean follows(long flags) {
		return (flags & 0x2000000000060L) != 0;
	}

	/**
	 * Packs the Android meta state into 1 = ctrl, 2 = alt, 4 = shift, 8 = meta; for example ctrl
	 * plus shift gives 5.
	 */
	static int modifiers(int meta) {
		int mods = 0;
		mods |= (meta & KeyEvent.META_CTRL_ON) != 0 ? 1 : 0;
		mods |= (meta & KeyEvent.META_ALT_ON) != 0 ? 2 : 0;
		mods |= (meta & KeyEvent.META_SHIFT_ON) != 0 ? 4 : 0;
		mods |= (meta & KeyEvent.META_META_ON) != 0 ? 8 : 0;
		return mods;
	}

	/**
	 * Returns one button by priority rather than a mask: primary and secondary held together gives
	 * 1, and no mapped button gives 0.
	 */
	static int button(int state) {
		if ((state & MotionEvent.BUTTON_PRIMARY) != 0)
			return 1;
		if ((state & MotionEvent.BUTTON_SECONDARY) != 0)
			return 2;
		if ((state & MotionEvent.BUTTON_TERTIARY) != 0)
			return 3;
		if ((state & MotionEvent.BUTTON_BACK) != 0)
			return 4;
		if ((state & MotionEvent.BUTTON_FORWARD) != 0)
			return 5;
		return 0;
	}

	/**
	 * An event with no pointers counts as tool type 0, so only its source can make it a hover
	 * pointer.
	 */
	static boolean isHoverPointer(MotionEvent event) {
		int tool = event.getPointerCount() > 0 ? event.getToolType(0) : 0;
		return tool == MotionEvent.TOOL_TYPE_MOUSE || tool == MotionEvent.TOOL_TYPE_STYLUS
				|| tool == MotionEvent.TOOL_TYPE_ERASER || event.isFromSource(InputDevice.SOURCE_MOUSE)
				|| event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)
				|| event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
				|| event.isFromSource(InputDevice.SOURCE_STYLUS);
	}

	/**
	 * Narrower than isHoverPointer: a stylus touch counts only when it reports a mapped button.
	 */
	static boolean isMouseTouch(MotionEvent event) {
		if (event.getPointerCount() <= 0)
			return false;
		if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
			return true;
		return event.isFromSource(InputDevice.SOURCE_MOUSE) || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)
				|| button(event.getButtonState()) != 0;
	}

	/**
	 * Modes 1 and 2, or an inactive state, never reach the element itself. Otherwise the box is
	 * grown by overHit scaled, taken as top [0], right [1], bottom [2], left [3]; for example w =
	 * 100, overHit[3] = 4 and scale = 2 accept x down to -8.
	 */
	static boolean reachSelf(boolean active, int mouseMode, float x, float y, float w, float h, float[] overHit,
			float scale) {
		if (!active || mouseMode == 1 || mouseMode == 2)
			return false;
		if (x >= 0 && y >= 0 && x < w && y < h)
			return true;
		return overHit != null && x >= -overHit[3] * scale && y >= -overHit[0] * scale
				&& x < w + overHit[1] * scale && y < h + overHit[2] * scale;
	}

	/**
	 * Modes 1 and 3 block children only while active; a point outside the bounds still reaches the
	 * children unless isolate is set.
	 */
	static boolean reachChildren(boolean active, int mouseMode, boolean isolate, float x, float y, float w, float h) {
		if (active && (mouseMode == 1 || mouseMode == 3))
			return false;
		if (x >= 0 && y >= 0 && x < w && y < h)
			return true;
		return !isolate;
	}

	boolean hover(MotionEvent event) {
		if (!isHoverPointer(event))
			return false;
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		int mods = modifiers(event.getMetaState());
		int button = button(event.getButtonState());
		switch (action) {
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
				inside = true;
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = button;
				updateOver(x, y, mods, button, true);
				return host.hasListeners();
			// A hover exit with a button held inside the host leaves `inside` and `over`
			// untouched, so no leave is reported and the touch stream carries on from them.
			case MotionEvent.ACTION_HOVER_EXIT: {
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = button;
				if (button != 0 && host.contains(x, y))
					return host.hasListeners();
				inside = false;
				leaveAll(x, y, mods, button);
				return host.hasListeners();
			}
			default:
				return false;
		}
	}

	/**
	 * While dragging, events are taken whatever their source, so a drag started by a mouse keeps
	 * reporting until up or cancel.
	 */
	boolean touch(MotionEvent event) {
		if (!dragging && !isMouseTouch(event))
			return false;
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		int mods = modifiers(event.getMetaState());
		int button = button(event.getButtonState());
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Down reports only enters and leaves (move = false); the return value claims the
				// gesture only if someone is listening.
				inside = host.contains(x, y);
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = button;
				dragging = host.hasListeners();
				updateOver(x, y, mods, button, false);
				return dragging;
			case MotionEvent.ACTION_MOVE:
				inside = host.contains(x, y);
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = button;
				updateOver(x, y, mods, button, true);
				return dragging;
			// dragging is cleared before updateOver, so a keyEvent during the resulting reports is
			// still accepted if the button is now 0.
			case MotionEvent.ACTION_UP:
				inside = host.contains(x, y);
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = button;
				dragging = false;
				updateOver(x, y, mods, button, false);
				return false;
			// Cancel forces the button to 0; if the point is still inside the host, the over list
			// is kept and no leave is sent.
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				lastX = x;
				lastY = y;
				lastMods = mods;
				lastButton = 0;
				if (!host.contains(x, y)) {
					inside = false;
					leaveAll(x, y, mods, 0);
				}
				return false;
			default:
				return dragging;
		}
	}

	/**
	 * Reports a move to every hovered id, at the last position, when a modifier key is first
	 * pressed or released with the pointer hovering and no button held. Repeats and presses that
	 * leave the modifier mask unchanged are ignored.
	 */
	void keyEvent(KeyEvent event) {
		if (!inside || dragging || lastButton != 0)
			return;
		if (!KeyEvent.isModifierKey(event.getKeyCode()))
			return;
		int action = event.getAction();
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)
			return;
		if (event.getRepeatCount() != 0)
			return;
		int mods = modifiers(event.getMetaState());
		if (mods == lastMods)
			return;
		lastMods = mods;
		// 49: mouse move
		for (int i = over.size() - 1; i >= 0; i--)
			host.report(over.get(i), 49, lastX, lastY, lastMods, lastButton);
	}

	/**
	 * Drops every copy of id without reporting a leave; the comparison unboxes each Integer.
	 */
	void forget(int id) {
		for (int i = over.size() - 1; i >= 0; i--)
			if (over.get(i) == id)
				over.remove(i);
	}

	/**
	 * Runs the hit test again at the last position, reporting only enters and leaves.
	 */
	void refresh() {
		if (!inside)
			return;
		updateOver(lastX, lastY, lastMods, lastButton, false);
	}

	/**
	 * Clears the hover state with no leave reports; lastX and lastY are kept.
	 */
	void reset() {
		over.clear();
		inside = false;
		dragging = false;
		lastMods = 0;
		lastButton = 0;
	}

	boolean inside() {
		return inside;
	}

	boolean dragging() {
		return dragging;
	}

	int mods() {
		return lastMods;
	}

	int button() {
		return lastButton;
	}

	// Event types reported: 5 = enter, 6 = leave, 49 = move.
	private void updateOver(float x, float y, int mods, int button, boolean move) {
		// Leaves are sent first from the old list, then enters in hit order, then the list is
		// replaced, and moves follow only when move is set. When not inside, current stays empty,
		// so every tracked id gets a leave.
		ArrayList<Integer> current = new ArrayList<>();
		if (inside)
			host.hitTest(x, y, current);
		for (int i = over.size() - 1; i >= 0; i--) {
			int id = over.get(i);
			if (!containsId(current, id))
				host.report(id, 6, x, y, mods, button);
		}
		for (int i = 0; i < current.size(); i++) {
			int id = current.get(i);
			if (!containsId(over, id))
				host.report(id, 5, x, y, mods, button);
		}
		over.clear();
		over.addAll(current);
		if (move)
			for (int i = over.size() - 1; i >= 0; i--)
				host.report(over.get(i), 49, x, y, mods, button);
	}

	/**
	 * Reports leaves newest-first, matching updateOver, then empties the list.
	 */
	private void leaveAll(float x, float y, int mods, int button) {
		for (int i = over.size() - 1; i >= 0; i--)
			host.report(over.get(i), 6, x, y, mods, button);
		over.clear();
	}

	/**
	 * Linear scan that compares unboxed values, since comparing two Integer objects with == would
	 * test identity.
	 */
	private static boolean containsId(List<Integer> ids, int id) {
		for (int i = 0; i < ids.size(); i++)
			if (ids.get(i) == id)
				return true;
		return false;
	}
}
