/*
 * Tracks which keys a scripted input sequence is holding down and synthesizes the matching
 * KeyEvents, dispatching them to an activity inside the gate's scripted section. The held map
 * rejects releasing a key that is not pressed and supplies repeat counts for repeated presses. The
 * held modifier keys also become the meta state of every event sent.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.LinkedHashMap;

final class HeldKeyAgent {

  // Held key codes and their repeat counts.
  private final LinkedHashMap<Integer, Integer> held = new LinkedHashMap<>();

  /**
   * Holding left shift and right ctrl gives SHIFT_LEFT_ON, SHIFT_ON, CTRL_RIGHT_ON and CTRL_ON;
   * keys that are not modifiers add nothing.
   */
  int modifiers() {
    int mask = 0;
    for (int code : held.keySet()) {
      switch (code) {
        case KeyEvent.KEYCODE_ALT_LEFT -> mask |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
        case KeyEvent.KEYCODE_ALT_RIGHT -> mask |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
        case KeyEvent.KEYCODE_SHIFT_LEFT -> mask |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
        case KeyEvent.KEYCODE_SHIFT_RIGHT -> mask |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
        case KeyEvent.KEYCODE_CTRL_LEFT -> mask |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
        case KeyEvent.KEYCODE_CTRL_RIGHT -> mask |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
        case KeyEvent.KEYCODE_META_LEFT -> mask |= KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_ON;
        case KeyEvent.KEYCODE_META_RIGHT -> mask |= KeyEvent.META_META_RIGHT_ON | KeyEvent.META_META_ON;
        default -> {
        }
      }
    }
    return mask;
  }

  void key(Activity activity, TestInputGate gate, String name, boolean down) {
    // The name is lowercased before lookup, and the scan code is 0.
    key(activity, gate, TestAgent.keyCode(name.toLowerCase()), 0, name, down);
  }

  void key(Activity activity, TestInputGate gate, int code, int scanCode, String name, boolean down) {
    Integer repeat = held.get(code);
    if (!down && repeat == null) throw new IllegalArgumentException("key is not held: " + name);
    // A second down on a held key counts as a repeat: the first down gives 0, the next 1, then 2;
    // releasing the key removes the entry, so the count starts again from 0.
    int repeatCount = down && repeat != null ? repeat + 1 : 0;
    if (down) held.put(code, repeatCount);
    else held.remove(code);
    long now = SystemClock.uptimeMillis();
    // modifiers() is read after the map update, so a modifier's down event carries its own flag
    // and its up event does not.
    var event = new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
        code, repeatCount, modifiers(), KeyCharacterMap.VIRTUAL_KEYBOARD, scanCode,
        0, InputDevice.SOURCE_KEYBOARD);
    // The gate is always left in finally, even if dispatch throws.
    gate.enterScripted();
    try {
      activity.dispatchKeyEvent(event);
    } finally {
      gate.leaveScripted();
    }
  }
}
