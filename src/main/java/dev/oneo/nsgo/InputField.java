/*
 * Wraps an Android EditText so that every change the user makes is mirrored to a Listener as
 * numbered messages, and values pushed back in through setValue, select and configure are applied
 * without being echoed. Local edits travel from the TextWatcher and the KeyConnection input
 * wrapper through syncComposition and listener.send, and each new value raises the shared count
 * stamp. Incoming values carrying an older stamp are dropped, and a value that arrives while the
 * IME is composing is held until the composition ends. The applying flag marks edits the code
 * makes itself, so the watcher and the selection callback stay silent during them. configure must
 * run before the multiline, scroll and submit behaviour takes effect, and setHost attaches the
 * ScrollHost that scrolls a multiline field.
 */
package dev.oneo.nsgo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class InputField extends EditText {
	/**
	 * Submit modes read from configure: SUBMIT sends message 10, BLUR_AND_SUBMIT also calls
	 * listener.blur(), and NEWLINE lets Enter insert a line break in a multiline field.
	 */
	static final int SUBMIT = 1;
	static final int BLUR_AND_SUBMIT = 2;
	static final int NEWLINE = 3;
	private final Listener listener;
	/**
	 * Version stamp for the value, increased by one for each local change and raised to the stamp
	 * of each accepted setValue, so a stamp below it marks stale input.
	 */
	long count;
	/**
	 * Last value sent or applied; a change is reported only when the text differs from it.
	 */
	private String known = "";
	private boolean multiline;
	private int submit = BLUR_AND_SUBMIT;
	/**
	 * True while this class changes text or selection itself, which keeps those changes from being
	 * reported back.
	 */
	private boolean applying;
	private boolean configured;
	/**
	 * Composition state as last sent with message 45, used to skip duplicate reports.
	 */
	private boolean inComposition;
	private String composed = "";
	/**
	 * Value from setValue held back while composing; applyPending installs it once composition
	 * ends.
	 */
	private String pendingText;
	private long pendingCount;
	/**
	 * True only inside afterTextChanged, where syncComposition posts applyPending instead of
	 * calling setText from inside the watcher.
	 */
	private boolean watching;
	/**
	 * Last selection sent with message 43; both start at -1 so the first real selection is always
	 * reported.
	 */
	private int selStart = -1;
	private int selEnd = -1;
	/**
	 * Set by configure; when true, reportPaste returns false, so the built-in paste is skipped
	 * even when the clip has text.
	 */
	private boolean pasteReport;
	private ActionMode editMenu;
	/**
	 * Edit menu rectangle in points plus the density that onGetContentRect multiplies it by.
	 */
	private float menuX;
	private float menuY;
	private float menuWidth;
	private float menuHeight;
	private float menuDensity;
	/**
	 * Bitmask of visible menu items: 1 cut, 2 copy, 4 paste, 8 select all.
	 */
	private int menuActions;
	/**
	 * Collapses several selection changes in one frame into a single posted caretMoved call.
	 */
	private boolean caretPosted;
	private Text.LineHeight lineHeight;
	/**
	 * Padding read in configure; it is only exposed through the getters, while the view's own
	 * padding stays zero.
	 */
	private float padTop;
	private float padRight;
	private float padBottom;
	private float padLeft;
	private ScrollView host;
	private boolean hideIndicator;
	/**
	 * Last values sent by reportScroll, compared so that unchanged positions are not resent.
	 */
	private float lastScrollX;
	private float lastScrollY;
	private float lastScrollMax;
	private boolean scrollReported;

	/**
	 * Starts as a borderless single-line text field with a Done action until configure changes it.
	 */
	InputField(Context context, Listener listener) {
		super(context);
		this.listener = listener;
		setBackground(null);
		setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= 28) setFallbackLineSpacing(false);
		setSingleLine(true);
		setInputType(InputType.TYPE_CLASS_TEXT);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
			public void afterTextChanged(Editable editable) {
				// Runs even while applying, so the line-height span covers the whole text after
				// every change, including setText.
				spanLines(editable);
				if (applying) return;
				String value = editable.toString();
				// An active composing span decides the order of the two reports below.
				boolean composing = BaseInputConnection.getComposingSpanStart(editable) >= 0;
				watching = true;
				try {
					// While composing, the composition is reported before the value.
					if (composing) syncComposition();
					if (!value.equals(known)) {
						known = value;
						// For example, with count at 4 a keystroke sends stamp 5, and a later
						// setValue stamped 4 is then ignored.
						count += 1;
						listener.send(Protocol.EVENT_CHANGE_TEXT, count, 0, value, false);
					}
					if (!composing) syncComposition();
				} finally {
					watching = false;
				}
			}
		});
		setOnEditorActionListener((view, actionId, event) -> {
			// A matching key binding consumes the action before any submit handling.
			if (listener.keyBinding(event)) return true;
			// Returning false lets EditText insert the newline for multiline fields in NEWLINE
			// mode or with Shift or Alt held.
			if (multiline && event != null && (submit == NEWLINE || event.isShiftPressed() || event.isAltPressed()))
				return false;
			// A null event comes from the IME action button, which sends no key event of its own,
			// so Enter is reported here; a hardware Enter was already reported in onKeyDown.
			if (event == null) key("Enter");
			// Only ACTION_DOWN submits; other actions are consumed so one press cannot submit
			// twice.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
			submitted();
			return true;
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && listener.keyBinding(event)) return true;
		// Keys are reported by name and then still passed to super, so the edit itself happens as
		// usual.
		if (keyCode == KeyEvent.KEYCODE_DEL) key("Backspace");
		else if (keyCode == KeyEvent.KEYCODE_ENTER) key("Enter");
		else if (event.getUnicodeChar() != 0) key(String.valueOf((char) event.getUnicodeChar()));
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && listener.keyBinding(event)) return true;
		// Outside NEWLINE mode the Enter key-up is swallowed so the default handling does not act
		// on it.
		if (keyCode == KeyEvent.KEYCODE_ENTER && submit != NEWLINE) return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo info) {
		InputConnection connection = super.onCreateInputConnection(info);
		// Clearing this flag makes the IME show the action key rather than a newline key for a
		// multiline field that submits.
		if (multiline && submit != NEWLINE) info.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return connection == null ? null : new KeyConnection(connection);
	}

	/**
	 * Turns IME edits into key reports, since soft keyboards often change text without sending
	 * KeyEvents; composing holds the last composing text so each step can be compared with it.
	 */
	private final class KeyConnection extends InputConnectionWrapper {
		private CharSequence composing;

		KeyConnection(InputConnection target) {
			super(target, true);
		}

		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			// For example, composing going from "ca" to "cat" reports "t", from "cat" to "ca"
			// reports Backspace, and an equal length reports nothing.
			int previous = composing == null ? 0 : composing.length();
			if (text.length() > previous) {
				key(text.subSequence(text.length() - 1, text.length()).toString());
			} else if (text.length() < previous) {
				key("Backspace");
			}
			composing = text;
			boolean result = super.setComposingText(text, newCursorPosition);
			// Runs after super so the composing span already covers the new text.
			syncComposition();
			return result;
		}

		@Override
		public boolean setComposingRegion(int start, int end) {
			boolean result = super.setComposingRegion(start, end);
			syncComposition();
			return result;
		}

		@Override
		public boolean finishComposingText() {
			composing = null;
			boolean result = super.finishComposingText();
			syncComposition();
			return result;
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// A bare newline is offered to key bindings with a null event before anything else.
			if (text.toString().equals("\n") && listener.keyBinding(null)) return true;
			String value = text.toString();
			// Keys already reported while composing are not sent again: composing "hel" then
			// committing "hello" reports only "lo". A commit that does not start with the
			// composing text is reported whole.
			if (composing != null && value.startsWith(composing.toString()))
				value = value.substring(composing.length());
			composing = null;
			if (value.equals("\n")) key("Enter");
			else if (!value.isEmpty()) key(value);
			// A newline in a multiline submit field submits and is never inserted, because super
			// is skipped.
			if (multiline && submit != NEWLINE && text.toString().equals("\n")) {
				submitted();
				return true;
			}
			boolean result = super.commitText(text, newCursorPosition);
			syncComposition();
			return result;
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// One Backspace is reported whatever the lengths, so deleting three characters still
			// sends a single key.
			if (beforeLength > 0 || afterLength > 0) key("Backspace");
			boolean result = super.deleteSurroundingText(beforeLength, afterLength);
			syncComposition();
			return result;
		}

		@Override
		public boolean endBatchEdit() {
			boolean result = super.endBatchEdit();
			// Batch edits and closing the connection can change or drop the composing span without
			// any of the calls above, so composition is resynced here too.
			syncComposition();
			return result;
		}

		@Override
		public void closeConnection() {
			super.closeConnection();
			syncComposition();
		}
	}

	@Override
	protected void onSelectionChanged(int start, int end) {
		super.onSelectionChanged(start, end);
		if (!caretPosted) {
			caretPosted = true;
			post(() -> {
				caretPosted = false;
				caretMoved();
			});
		}
		// listener is still null if this runs during the superclass constructor; selections made
		// by this class and repeats of the last selection are not reported.
		if (listener == null || applying || !listener.has(Protocol.EVENT_SELECTION_CHANGE)) return;
		if (start == selStart && end == selEnd) return;
		selStart = start;
		selEnd = end;
		// Sends the larger end as ix and the smaller as iy: selecting from 7 back to 3 sends 7 and
		// 3.
		listener.send(Protocol.EVENT_SELECTION_CHANGE, Math.max(start, end), Math.min(start, end), "", false);
	}

	/**
	 * Sends the caret rectangle in points, measured in the parent's coordinates, or the host's
	 * parent when a ScrollHost wraps the field; the width is always 2.
	 */
	void caretMoved() {
		if (listener == null || !hasFocus() || !listener.has(Protocol.EVENT_CARET_MOVE)) return;
		Layout layout = getLayout();
		float density = getResources().getDisplayMetrics().density;
		if (layout == null) {
			listener.caret(0, 0, 0, 0);
			return;
		}
		// The selection end is -1 when there is no selection, so it is clamped to offset 0.
		int offset = Math.max(getSelectionEnd(), 0);
		int line = layout.getLineForOffset(offset);
		// Layout position plus total padding, minus the field's scroll, plus its left edge gives
		// parent coordinates; at density 2 a result of 100 px is sent as 50.
		float x = layout.getPrimaryHorizontal(offset) + getTotalPaddingLeft() - getScrollX() + getLeft();
		float y = layout.getLineTop(line) + getTotalPaddingTop() - getScrollY() + getTop();
		float bottom = layout.getLineBottom(line) + getTotalPaddingTop() - getScrollY() + getTop();
		if (host != null) {
			x += host.getLeft() - host.getScrollX();
			y += host.getTop() - host.getScrollY();
			bottom += host.getTop() - host.getScrollY();
		}
		listener.caret(x / density, y / density, 2, (bottom - y) / density);
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		caretMoved();
		if (multiline) reportScroll(false);
	}

	float maxScrollYPoints() {
		// A single-line or empty field reports no vertical overflow.
		if (!multiline || length() == 0) return 0;
		float density = getResources().getDisplayMetrics().density;
		// Inside a host the field grows to its full text height, so the overflow is the field
		// height minus the host viewport: 900 px against 600 px at density 3 gives 100 points.
		if (host != null && host.getHeight() > 0)
			return Math.max(getHeight() - host.getHeight(), 0) / density;
		Layout layout = getLayout();
		if (layout == null) return 0;
		// Without a host the field scrolls itself, so the overflow is the layout height minus the
		// inner height.
		int viewHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
		return Math.max(layout.getHeight() - viewHeight, 0) / density;
	}

	void reportScroll(boolean force) {
		if (listener == null || !multiline) return;
		float density = getResources().getDisplayMetrics().density;
		float x = Math.max(host != null ? host.getScrollX() : getScrollX(), 0) / density;
		float y = Math.max(host != null ? host.getScrollY() : getScrollY(), 0) / density;
		float max = maxScrollYPoints();
		// force bypasses the duplicate check, and the first report after a reset always goes out.
		if (!force && scrollReported && x == lastScrollX && y == lastScrollY && max == lastScrollMax) return;
		scrollReported = true;
		lastScrollX = x;
		lastScrollY = y;
		lastScrollMax = max;
		listener.scroll(x, y, max);
	}

	/**
	 * Converts points to pixels and clamps to the overflow: at density 2, y = 500 becomes 1000 px,
	 * capped at maxPx and raised to 0 if negative.
	 */
	void scrollToPoints(float x, float y) {
		if (!multiline) return;
		float density = getResources().getDisplayMetrics().density;
		int maxPx = Math.round(maxScrollYPoints() * density);
		int target = Math.min(Math.max(Math.round(y * density), 0), maxPx);
		if (target != (host != null ? host.getScrollY() : getScrollY())) {
			// Cleared so the onScrollChanged caused by this scroll reports even if it matches the
			// last values.
			scrollReported = false;
			if (host != null) host.scrollTo(0, target);
			else scrollTo(0, target);
		} else reportScroll(true);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// When message 53 is wanted, the clip is reported first; the built-in paste runs only if
		// reportPaste returns true.
		if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) &&
			listener != null && listener.has(Protocol.EVENT_PASTE) && !reportPaste())
			return true;
		return super.onTextContextMenuItem(id);
	}

	/**
	 * Collects the clip into plain text, HTML and an extra string built by Protocol from file URIs
	 * and image bytes, sends both strings to listener.paste, and returns whether the native paste
	 * should still insert the text.
	 */
	private boolean reportPaste() {
		ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = manager == null ? null : manager.getPrimaryClip();
		StringBuilder text = new StringBuilder();
		StringBuilder html = new StringBuilder();
		StringBuilder extra = new StringBuilder();
		for (int index = 0; clip != null && index < clip.getItemCount(); index++) {
			ClipData.Item item = clip.getItemAt(index);
			Uri uri = item.getUri();
			if (uri != null && "file".equals(uri.getScheme())) {
				Protocol.appendPasteURI(extra, uri.toString());
			} else if (uri != null) {
				String mimeType = getContext().getContentResolver().getType(uri);
				if (mimeType != null && mimeType.startsWith("image/")) {
					try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						// Reads the whole image into memory in 16 KiB chunks until read returns
						// zero or -1.
						byte[] data = new byte[16384];
						int count;
						while (input != null && (count = input.read(data)) > 0)
							bytes.write(data, 0, count);
						Protocol.appendPasteFile(extra, mimeType, bytes.toByteArray());
						// Image items add no text or HTML; an image that cannot be read is skipped
						// entirely.
						continue;
					} catch (IOException | SecurityException ignored) {
						continue;
					}
				}
			}
			CharSequence plain = item.getText();
			if (plain != null) text.append(plain);
			String fragment = item.getHtmlText();
			if (fragment != null) html.append(fragment);
		}
		// HTML is appended even when empty.
		Protocol.appendPasteHTML(extra, html.toString());
		listener.paste(text.toString(), extra.toString());
		return text.length() > 0 && !pasteReport;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previous) {
		// The menu is closed and the composition flushed before focus is lost, so the final value
		// is sent while the field still owns the input.
		if (!focused) {
			closeEditMenu();
			endComposition();
		}
		super.onFocusChanged(focused, direction, previous);
		// Posted so that caretMoved, which needs hasFocus, runs after the focus change completes.
		if (focused) post(this::caretMoved);
	}

	@Override
	protected void onDetachedFromWindow() {
		closeEditMenu();
		super.onDetachedFromWindow();
	}

	/**
	 * Clears the composing span, sends the value if it changed, then syncs composition so its end
	 * is reported and pending text applied.
	 */
	private void endComposition() {
		clearComposingText();
		Editable editable = getText();
		if (editable != null) {
			String value = editable.toString();
			if (!value.equals(known)) {
				known = value;
				count += 1;
				listener.send(Protocol.EVENT_CHANGE_TEXT, count, 0, value, false);
			}
		}
		syncComposition();
	}

	/**
	 * Reads one configuration record in a fixed order, which must match the writer: the scroll
	 * flag, max length, submit mode, return key, capitalisation mode, visual flags, autofill hint,
	 * hint and cursor colours, paste flag and four paddings.
	 */
	void configure(DataInputStream reader, int inputType, boolean typingPrivately,
	               boolean shouldReadOnly, boolean shouldDisable, float density) throws IOException {
		boolean shouldScroll = Protocol.flag(reader.readUnsignedByte(), 0);
		int length = reader.readInt();
		int submitMode = reader.readUnsignedByte();
		int returnKey = reader.readUnsignedByte();
		int mode = reader.readUnsignedByte();
		int visual = reader.readUnsignedByte();
		boolean noSuggestions = Protocol.flag(visual, 0);
		boolean cursorHidden = Protocol.flag(visual, 1);
		boolean hideScroll = Protocol.flag(visual, 2);
		String autofillHint = Protocol.readString(reader);
		int hintColor = reader.readInt();
		int cursorColor = reader.readInt();
		pasteReport = reader.readUnsignedByte() == 1;
		padTop = reader.readFloat();
		padRight = reader.readFloat();
		padBottom = reader.readFloat();
		padLeft = reader.readFloat();
		// Restarting input is needed only for an already-configured multiline field whose submit
		// mode changed.
		boolean newlineFlipped = configured && shouldScroll && submit != submitMode;
		// Switching between single and multiline resets the scroll dedupe so the next report
		// always goes out.
		if (multiline != shouldScroll) {
			scrollReported = false;
			lastScrollX = 0;
			lastScrollY = 0;
			lastScrollMax = 0;
		}
		multiline = shouldScroll;
		submit = submitMode;
		hideIndicator = hideScroll;
		if (host != null) host.setVerticalScrollBarEnabled(!hideScroll);
		setVerticalScrollBarEnabled(shouldScroll && host == null && !hideScroll);
		setHorizontalScrollBarEnabled(false);
		// Private typing is applied only to single-line fields.
		int input = NsgoView.inputType(inputType, typingPrivately && !shouldScroll);
		if ((input & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			// Mode 0 capitalises sentences, 2 words and 3 every character; any other value adds no
			// capitalisation.
			switch (mode) {
			case 0:
				input |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;
			case 2:
				input |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				break;
			case 3:
				input |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				break;
			default:
				break;
			}
			input |= noSuggestions ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
			if (shouldScroll) input |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		if (shouldReadOnly || shouldDisable) {
			// Any open composition is flushed before the field turns read-only or disabled.
			if (inComposition) endComposition();
		}
		// setSingleLine and setInputType can move the selection, so the cursor is restored
		// afterwards while applying hides these changes from the listener.
		int cursor = getSelectionEnd();
		applying = true;
		setSingleLine(!shouldScroll);
		if (shouldScroll) {
			setMaxLines(Integer.MAX_VALUE);
			setVerticalScrollBarEnabled(host == null && !hideScroll);
		}
		if (getInputType() != input) setInputType(input);
		if (cursor >= 0 && cursor <= length()) setSelection(cursor);
		applying = false;
		int imeOptions;
		// Return key values 1 to 5 pick an IME action; otherwise a multiline field in NEWLINE mode
		// uses no action so the IME shows a newline key.
		switch (returnKey) {
		case 1: imeOptions = EditorInfo.IME_ACTION_DONE; break;
		case 2: imeOptions = EditorInfo.IME_ACTION_GO; break;
		case 3: imeOptions = EditorInfo.IME_ACTION_NEXT; break;
		case 4: imeOptions = EditorInfo.IME_ACTION_SEARCH; break;
		case 5: imeOptions = EditorInfo.IME_ACTION_SEND; break;
		default: imeOptions = shouldScroll && submitMode == NEWLINE
				? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE; break;
		}
		setImeOptions(imeOptions);
		// A length of 0 or less removes all filters, leaving the text unlimited.
		setFilters(length > 0 ? new InputFilter[] { new InputFilter.LengthFilter(length) } : new InputFilter[0]);
		if (shouldReadOnly) setKeyListener(null);
		setEnabled(!shouldDisable);
		// A colour of 0 keeps the current colour.
		if (hintColor != 0) setHintTextColor(Text.argb(hintColor));
		setCursorVisible(!cursorHidden);
		if (cursorColor != 0) {
			int color = Text.argb(cursorColor);
			if (Build.VERSION.SDK_INT >= 29) setTextCursorDrawable(new ColorDrawable(color) {
				// The cursor's width comes from the drawable's intrinsic width, so it is drawn 2
				// dp wide.
				public int getIntrinsicWidth() { return Math.round(2 * density); }
			});
			// The selection highlight keeps the cursor's RGB with alpha 0x4d, about 30 percent:
			// 0xff2060c0 becomes 0x4d2060c0.
			setHighlightColor((color & 0xffffff) | 0x4d000000);
		}
		if (Build.VERSION.SDK_INT >= 26) {
			// A null hint or "-" leaves autofill on auto, an empty hint turns it off, and any
			// other value is set as the hint.
			if (autofillHint == null || autofillHint.equals("-")) setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
			else if (autofillHint.isEmpty()) setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
			else {
				setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
				setAutofillHints(new String[] { autofillHint });
			}
		}
		configured = true;
		// The IME reads the enter action when its input starts, so restart
		// the input for a changed submit mode to take effect.
		if (newlineFlipped && hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.restartInput(this);
		}
	}

	boolean multiline() { return multiline; }

	float padTop() { return padTop; }
	float padRight() { return padRight; }
	float padBottom() { return padBottom; }
	float padLeft() { return padLeft; }

	void setHost(ScrollView view) {
		host = view;
		// Applies the stored indicator setting, because configure may have run before the host was
		// attached.
		if (view != null) view.setVerticalScrollBarEnabled(!hideIndicator);
	}

	/**
	 * Sends the full text with the current stamp as message 10.
	 */
	private void submitted() {
		listener.send(Protocol.EVENT_SUBMIT_EDITING, count, 0, getText().toString(), false);
		if (submit == BLUR_AND_SUBMIT) listener.blur();
	}

	private void key(String key) {
		// Key reports are sent only when the listener wants message 44.
		if (listener.has(Protocol.EVENT_KEY_PRESS)) listener.send(Protocol.EVENT_KEY_PRESS, 0, 0, key, false);
	}

	/**
	 * Reads the IME composing span and sends message 45 when its state or text changes, with
	 * replace set true once composition has ended; ending a composition also releases any pending
	 * value.
	 */
	private void syncComposition() {
		Editable editable = getText();
		int start = editable == null ? -1 : BaseInputConnection.getComposingSpanStart(editable);
		int end = editable == null ? -1 : BaseInputConnection.getComposingSpanEnd(editable);
		boolean composing = start >= 0 && end >= 0 && start != end;
		String range = composing ? editable.subSequence(Math.min(start, end), Math.max(start, end)).toString() : "";
		if (composing == inComposition && range.equals(composed)) return;
		inComposition = composing;
		composed = range;
		if (listener.has(Protocol.EVENT_COMPOSITION_CHANGE))
			listener.send(Protocol.EVENT_COMPOSITION_CHANGE, 0, 0, range, !composing);
		if (!composing && pendingText != null) {
			// Inside afterTextChanged the pending value is posted to avoid calling setText from
			// within the watcher.
			if (watching) post(this::applyPending);
			else applyPending();
		}
	}

	private void applyPending() {
		if (inComposition || pendingText == null) return;
		String value = pendingText;
		pendingText = null;
		setValue(value, pendingCount);
	}

	/**
	 * Equal stamps are accepted and lower ones dropped: with count 5, stamp 4 is ignored and stamp
	 * 5 is applied. A caret at the end stays at the end, and any other caret is clamped, so a
	 * caret at 3 lands at 2 for the value "ab".
	 */
	void setValue(String value, long stamp) {
		if (inComposition) {
			pendingText = value;
			pendingCount = stamp;
			return;
		}
		// A held value is discarded even when this call's own stamp turns out stale.
		pendingText = null;
		if (stamp < count) return;
		count = stamp;
		if (value.contentEquals(getText())) return;
		applying = true;
		known = value;
		int cursor = getSelectionEnd();
		boolean atEnd = cursor >= length();
		setText(value);
		setSelection(atEnd ? value.length() : Math.min(Math.max(cursor, 0), value.length()));
		applying = false;
	}

	void setLineHeights(int height, String hint) {
		// The span is rebuilt only when the height changes; a height of 0 or less removes it.
		if (height != (lineHeight == null ? 0 : lineHeight.height)) {
			Editable editable = getText();
			if (lineHeight != null) editable.removeSpan(lineHeight);
			lineHeight = height > 0 ? new Text.LineHeight(height) : null;
			spanLines(editable);
		}
		// The hint is not part of the editable, so it gets its own span to match the text's line
		// height.
		if (lineHeight != null && !hint.isEmpty()) {
			SpannableString styled = new SpannableString(hint);
			styled.setSpan(new Text.LineHeight(height), 0, hint.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			setHint(styled);
		} else setHint(hint);
	}

	private void spanLines(Editable editable) {
		// Re-covers 0 to length whenever the span no longer spans the whole text, such as after
		// setText.
		if (lineHeight != null && (editable.getSpanStart(lineHeight) != 0 || editable.getSpanEnd(lineHeight) != editable.length()))
			editable.setSpan(lineHeight, 0, editable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	}

	void select(int start, int end) {
		int length = length();
		// Both ends are clamped and the end is kept at or after start: on length 10, select(-3,
		// 20) selects 0 to 10, and select(5, 2) gives a caret at 5.
		start = Math.min(Math.max(start, 0), length);
		applying = true;
		setSelection(start, Math.min(Math.max(start, end), length));
		applying = false;
		// The result is recorded so the next selection callback does not report the same range.
		selStart = getSelectionStart();
		selEnd = getSelectionEnd();
	}

	/**
	 * Stores the rectangle and actions; an open menu is only invalidated to refresh its items and
	 * position, not recreated.
	 */
	void openEditMenu(View host, float x, float y, float width, float height, int actions, float density) {
		menuX = x;
		menuY = y;
		menuWidth = width;
		menuHeight = height;
		menuActions = actions;
		menuDensity = density;
		if (editMenu != null) {
			editMenu.invalidate();
			editMenu.invalidateContentRect();
			return;
		}
		// Anchors to host when it shares this field's window, otherwise to this field's root view.
		View anchor = getRootView() == host.getRootView() ? host : getRootView();
		editMenu = anchor.startActionMode(new ActionMode.Callback2() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(0, android.R.id.cut, 0, android.R.string.cut);
				menu.add(0, android.R.id.copy, 1, android.R.string.copy);
				menu.add(0, android.R.id.paste, 2, android.R.string.paste);
				menu.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
				return true;
			}
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// Paste is shown only when both the bit and a clip are present.
				boolean paste = manager != null && manager.hasPrimaryClip();
				MenuItem cut = menu.findItem(android.R.id.cut);
				MenuItem copy = menu.findItem(android.R.id.copy);
				MenuItem clip = menu.findItem(android.R.id.paste);
				MenuItem all = menu.findItem(android.R.id.selectAll);
				if (cut != null) cut.setVisible((menuActions & 1) != 0);
				if (copy != null) copy.setVisible((menuActions & 2) != 0);
				if (clip != null) clip.setVisible((menuActions & 4) != 0 && paste);
				if (all != null) all.setVisible((menuActions & 8) != 0);
				return true;
			}
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int id = item.getItemId();
				if (id == android.R.id.cut) {
					if (listener != null) listener.editAction(1);
				} else if (id == android.R.id.copy) {
					if (listener != null) listener.editAction(2);
				} else if (id == android.R.id.selectAll) {
					if (listener != null) listener.editAction(8);
				} else if (id != android.R.id.paste) return false;
				else onTextContextMenuItem(android.R.id.paste);
				mode.finish();
				return true;
			}
			public void onDestroyActionMode(ActionMode mode) {
				// Only the current mode clears editMenu, so a finished older mode cannot wipe out
				// a newer one.
				if (editMenu == mode) editMenu = null;
			}
			public void onGetContentRect(ActionMode mode, View source, Rect out) {
				View root = source.getRootView() == host.getRootView() ? host : source.getRootView();
				int[] rootBounds = new int[2];
				int[] sourceBounds = new int[2];
				root.getLocationOnScreen(rootBounds);
				source.getLocationOnScreen(sourceBounds);
				// Converts the stored point rectangle to pixels, offset from the root's screen
				// position into the source view's coordinates.
				int left = Math.round(menuX * menuDensity) + rootBounds[0] - sourceBounds[0];
				int top = Math.round(menuY * menuDensity) + rootBounds[1] - sourceBounds[1];
				out.set(left, top, left + Math.round(menuWidth * menuDensity), top + Math.round(menuHeight * menuDensity));
			}
		}, ActionMode.TYPE_FLOATING);
	}

	void closeEditMenu() {
		ActionMode mode = editMenu;
		// Cleared before finish so the destroy callback and any new menu see no stale mode.
		editMenu = null;
		if (mode != null) mode.finish();
	}

	interface Listener {
		/**
		 * has gates optional messages by id; the other methods receive the reports made above.
		 */
		boolean has(int id);
		boolean keyBinding(KeyEvent event);
		void blur();
		void send(int id, long ix, int iy, String text, boolean replace);
		void caret(float x, float y, float width, float height);
		void scroll(float x, float y, float max);
		void paste(String text, String files);
		void editAction(int id);
	}

	// Scroll container for a multiline field; forwards its scrolling to the field.
	static final class ScrollHost extends ScrollView {
		private final InputField field;

		ScrollHost(Context context, InputField field) {
			super(context);
			this.field = field;
			// Stretches the field to the viewport height when its text is short.
			setFillViewport(true);
			setClipToPadding(false);
			setVerticalScrollBarEnabled(!field.hideIndicator);
			setHorizontalScrollBarEnabled(false);
			setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			setNestedScrollingEnabled(true);
			// Never takes focus, so focus and the IME stay with the field.
			setFocusable(false);
			setFocusableInTouchMode(false);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
			super.onScrollChanged(left, top, oldLeft, oldTop);
			// Scrolling the host does not scroll the field itself, so the caret and scroll reports
			// are sent from here.
			field.caretMoved();
			field.reportScroll(false);
		}
	}

}
