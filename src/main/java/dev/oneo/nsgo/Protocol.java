/*
 * Defines the wire format shared with the peer process: numeric codes for message kinds,
 * sub-commands, flags and enumerations, plus a reader that splits a DataInputStream into framed
 * messages. readMessage reads a kind byte, a big-endian 32-bit length and the payload, checking
 * each against fixed bounds, and for EXTENDED frames keeps the extended kind as the payload's
 * first byte. When a BulkReader is supplied, EXT_BULK fragments go to it and readMessage keeps
 * looping until a whole message is rebuilt, so the caller only ever sees complete messages. The
 * BulkReader keeps reassembly state between calls, so one instance has to follow one stream in
 * order, and its end() reports a message left half-built. The remaining helpers read and write
 * length-prefixed UTF-8 strings and byte arrays, and build tab-separated paste manifests.
 */
package dev.oneo.nsgo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Protocol is a binary framing: each message carries a one-byte kind, a
// big-endian 32-bit length, and a payload.
final class Protocol {
    /**
     * One decoded frame. For an EXTENDED frame, payload[0] is the extended kind and the body
     * follows it. For a reassembled bulk message, kind is the inner kind carried in the fragments,
     * such as IMAGE, not EXTENDED. The fields are final, but the array contents can still be
     * changed by whoever holds the message.
     */
    static final class Message {
        final int kind;
        final byte[] payload;
        Message(int kind, byte[] payload) { this.kind = kind; this.payload = payload; }
    }

    /**
     * Callback that writes a message body to a DataOutputStream; IOException from the stream
     * passes straight through.
     */
    interface Body { void write(DataOutputStream out) throws IOException; }

    /**
     * 64 << 20 is 67,108,864 bytes. It caps the length field of a single frame and also the total
     * size of a reassembled bulk message.
     */
    static final int MAX_MESSAGE_SIZE = 64 << 20;
    /**
     * Largest data portion of one bulk fragment. It is also the floor for bulk use: BulkReader
     * rejects any declared total size at or below this value.
     */
    static final int BULK_CHUNK = 32768;
    /**
     * Kind byte (1) plus total size (4) plus offset (4), matching the header that BulkReader.read
     * consumes before the fragment data.
     */
    static final int BULK_HEADER = 9;

    /**
     * Frame kinds for messages that readMessage returns. It accepts any kind byte from 1 up to
     * EXTENDED (0x1f) and rejects everything outside that range before it reads the length.
     */
    static final int BATCH = 0x01;
    static final int RELEASE = 0x05;
    static final int IMAGE = 0x06;
    static final int CANVAS_IMAGE = 0x08;
    static final int FONTS = 0x09;
    static final int TEST = 0x0a;
    static final int HOST_CALL = 0x0b;
    static final int WANT_FRAME = 0x0d;
    static final int FONT_DATA = 0x0e;
    static final int FOLDER = 0x0f;
    static final int FETCH = 0x10;
    static final int LIVE_UPDATE = 0x11;
    static final int RECORDING = 0x12;
    static final int SECRET = 0x13;
    static final int COOKIES = 0x14;
    static final int SCAN = 0x15;
    static final int PIXEL_FRAME = 0x16;
    static final int DISK_SPACE = 0x17;
    static final int PERF_PANEL = 0x18;
    static final int SHADER_RELEASE = 0x19;
    static final int TEXT_REQUEST = 0x1a;
    static final int GAMEPAD_RUMBLE = 0x1b;
    static final int EXTENDED = 0x1f;

    /**
     * Single-bit masks meant to be ORed into a capability word and tested with &. They are masks,
     * not bit positions, so they do not fit the bit argument of flag().
     */
    static final int CAP_EXTENDED_MESSAGES = 1 << 0;
    static final int CAP_AUDIO = 1 << 1;
    static final int CAP_SPEECH = 1 << 3;
    static final int CAP_GPU = 1 << 2;

    /**
     * Extended kinds (EXT_*) travel as the first payload byte of an EXTENDED frame and are checked
     * by isExtended. Several CAP_ masks in this group reuse bit values from the group above
     * (CAP_EXTENDED_SENSORS and CAP_EXTENDED_MESSAGES are both 1 << 0), so a bit is only
     * meaningful together with the word it is read from.
     */
    static final int EXT_AUDIO_FILE = 2;
    static final int EXT_DISCOVERY = 10;
    static final int DISCOVERY_ADVERTISE = 1;
    static final int DISCOVERY_BROWSE = 2;
    static final int DISCOVERY_STOP = 3;
    static final int CAP_DISCOVER_SERVICES = 1 << 5;
    static final int CAP_EXTENDED_SENSORS = 1 << 0;
    static final int CAP_AUTH_SESSION = 1 << 1;
    static final int CAP_VIDEO_PIP = 1 << 2;
    static final int CAP_CAPTURE = 1 << 3;
    static final int CAP_FOLDER_HANDLES = 1 << 4;
    static final int CAP_FOLDER_PERSIST = 1 << 5;
    static final int CAP_FETCH_NO_REDIRECT = 1 << 6;
    static final int CAP_DATA_SYNC = 1 << 7;
    static final int EXT_SURFACE_RESET = 11;
    static final int EXT_KEY_REPLY = 12;
    static final int EXT_PLAY_UPDATE = 13;
    static final int EXT_CLOUD_STORAGE = 14;
    static final int EXT_DATA_SYNC = 15;
    static final int CAP_PLAY_UPDATES = 1 << 7;
    static final int CAP_HAPTIC_PATTERNS = 1 << 4;
    static final int CAP_FETCH_TO_FILE = 1 << 6;
    static final int EXT_FRAME_RATE = 1;
    static final int EXT_DOWNLOAD = 5;
    static final int EXT_GPU_FRAME = 3;
    static final int EXT_GEOMETRY = 7;
    static final int EXT_AUDIO_OUTPUT = 6;
    static final int EXT_BULK = 4;
    static final int EXT_ASSET_READ = 9;
    static final int EXT_GAME_SERVICES = 8;

    /**
     * Kind codes that reuse numbers from the set above (START and BATCH are both 0x01), so a kind
     * byte can only be named once it is known which set it belongs to. The small values placed
     * among them, such as GAMEPAD_CONNECT and ASSET_CHUNK, are sub-codes under the kind listed
     * just before them.
     */
    static final int START = 0x01;
    static final int RESIZE = 0x02;
    static final int EVENT = 0x03;
    static final int ENVIRONMENT = 0x05;
    static final int DNS = 0x06;
    static final int TEST_REPLY = 0x09;
    static final int HOST = 0x0a;
    static final int FRAME = 0x0c;
    static final int FOLDER_REPLY = 0x0d;
    static final int FETCHED = 0x0e;
    static final int LIVE_REPORT = 0x0f;
    static final int SURFACE = 0x10;
    static final int TIME_ZONE = 0x11;
    static final int RECORDING_REPORT = 0x12;
    static final int SECRET_REPLY = 0x13;
    static final int SENSOR_REPORT = 0x14;
    static final int COOKIES_SET = 0x15;
    static final int CANVAS_REQUEST = 0x16;
    static final int SCAN_REPORT = 0x17;
    static final int DOWNLOAD_REPORT = 0x24;
    static final int AUDIO_OUTPUT_REPORT = 0x25;
    static final int GAMEPAD = 0x18;
    static final int GAMEPAD_CONNECT = 0;
    static final int GAMEPAD_DISCONNECT = 1;
    static final int GAMEPAD_STATE = 2;
    static final int DISK_SPACE_REPLY = 0x19;
    static final int GPU_EVENT = 0x22;
    static final int BULK_REPLY = 0x1a;
    static final int TEXT_REPLY = 0x1b;
    static final int PERF_FRAME = 0x1c;
    static final int PHYSICAL_KEY = 0x1e;
    static final int DISCOVERY_REPLY = 0x28;
    static final int PLAY_UPDATE_REPLY = 0x2a;
    static final int ASSET_REPLY = 0x1d;
    static final int ASSET_CHUNK = 0;
    static final int ASSET_DONE = 1;
    static final int ASSET_MISSING = 2;
    static final int ASSET_FAILED = 3;
    static final int GAME_SERVICES_REPORT = 0x1f;
    static final int AUDIO_REPORT = 0x21;
    static final int GEOMETRY_REPORT = 0x26;
    static final int CAPTURE_REPLY = 0x27;
    static final int CLOUD_STORAGE_REPORT = 0x20;
    static final int DATA_SYNC_REPORT = 0x2b;

    /**
     * Sub-codes for text, PCM audio, scan, cookie, secret, surface and window operations. Each
     * group starts again from 0 or 1, so a value only has a meaning beside the kind it travels
     * with.
     */
    static final int TEXT_PREPARE = 1;
    static final int TEXT_PREPARE_SURFACE = 16;
    static final int TEXT_MEASURE = 2;
    static final int TEXT_LAYOUT = 3;
    static final int TEXT_LAYOUT_LINES = 4;
    static final int TEXT_CARETS = 5;

    static final int PCM_OPEN = 1;
    static final int PCM_START = 2;
    static final int PCM_PAUSE = 3;
    static final int PCM_CLOSE = 4;
    static final int PCM_REPLY = 1;
    static final int PCM_DATA = 5;

    static final int PCM_PULL = 2;
    static final int PCM_INTERRUPTED = 3;

    static final int SCAN_START = 0;
    static final int SCAN_STOP = 1;

    static final int SCAN_FRAME = 0;
    static final int SCAN_CLOSED = 1;
    static final int SCAN_FAILED = 2;

    static final int COOKIES_ADD = 0;
    static final int COOKIES_LIST = 1;
    static final int COOKIES_CLEAR = 2;

    static final int SECRET_READ = 0;
    static final int SECRET_WRITE = 1;
    static final int SECRET_DELETE = 2;

    static final int SURFACE_STATE = 1;
    static final int SURFACE_ENDED = 2;
    static final int SURFACE_DETACH = 3;
    static final int SURFACE_RESYNC = 4;

    static final int WINDOW_NONE = 0;
    static final int WINDOW_FRAME = 1;
    static final int WINDOW_SHOW = 2;
    static final int WINDOW_HIDE = 3;
    static final int WINDOW_FRONT = 4;
    static final int WINDOW_DESTROY = 5;

    static final int FOLDER_LIST = 0;
    static final int FOLDER_READ = 1;
    static final int FOLDER_OPEN = 2;
    static final int FOLDER_READ_HANDLE = 3;
    static final int FOLDER_CLOSE = 4;
    static final int FOLDER_REOPEN = 5;
    static final int FOLDER_RELEASE = 6;
    /**
     * Integer.MIN_VALUE is the sign bit alone, 0x80000000, so it can never equal one of the small
     * FOLDER_ codes above.
     */
    static final int PICK_DIR_PERSIST = Integer.MIN_VALUE;

    static final int FETCH_START = 0;
    static final int FETCH_CANCEL = 1;
    static final int FETCH_TO_FILE = 2;
    static final int FETCH_NO_REDIRECT = 3;

    static final int FETCHED_PROGRESS = 0;
    static final int FETCHED_DONE = 1;

    static final int HOST_EVENT = 1;
    static final int HOST_HANDLE = 2;
    static final int HOST_REPLY = 3;
    static final int HOST_TOKENS = 4;
    static final int HOST_URL_HANDLER = 5;
    static final int HOST_URL_ANSWER = 6;

    static final int CALL_CALL = 1;
    static final int CALL_OPEN_URL = 2;
    static final int CALL_ERROR = 3;

    static final int IMAGE_PLACEHOLDER = 0;
    static final int IMAGE_SOURCE = 1;

    static final int AUTH_START = 0;
    static final int AUTH_OPEN = 1;
    static final int AUTH_CANCEL = 2;
    static final int AUTH_REDIRECT = 0;
    static final int AUTH_ENDED = 1;

    /**
     * Item operation codes. They are not contiguous and are not listed in numeric order
     * (ITEM_OPEN_SURFACE is 68 and sits after 87), so a new code has to be checked against the
     * whole list to avoid a duplicate.
     */
    static final int ITEM_CREATE = 1;
    static final int ITEM_INSERT = 2;
    static final int ITEM_REMOVE = 3;
    static final int ITEM_DELETE = 4;
    static final int ITEM_FRAME = 5;
    static final int ITEM_VIEW_STYLE = 6;
    static final int ITEM_TEXT = 7;
    static final int ITEM_INPUT = 8;
    static final int ITEM_INPUT_VALUE = 9;
    static final int ITEM_EVENTS = 10;
    static final int ITEM_VIEW_PROPS = 11;
    static final int ITEM_SCROLL_CONFIG = 12;
    static final int ITEM_SCROLL_CONTENT = 13;
    static final int ITEM_FOCUS = 14;
    static final int ITEM_BLUR = 15;
    static final int ITEM_IMAGE = 16;
    static final int ITEM_MODAL = 17;
    static final int ITEM_ALERT = 18;
    static final int ITEM_DISMISS_KEYBOARD = 19;
    static final int ITEM_SCROLL_TO = 20;
    static final int ITEM_CANVAS = 21;
    static final int ITEM_SET_CLIPBOARD = 22;
    static final int ITEM_READ_CLIPBOARD = 23;
    static final int ITEM_ANNOUNCE = 24;
    static final int ITEM_KEYMAP = 26;
    static final int ITEM_STATUS_BAR = 27;
    static final int ITEM_TITLE = 28;
    static final int ITEM_BACK_UNHANDLED = 29;
    static final int ITEM_WINDOW = 30;
    static final int ITEM_MENU = 31;
    static final int ITEM_WEB = 32;
    static final int ITEM_WEB_COMMAND = 33;
    static final int ITEM_VIDEO = 34;
    static final int ITEM_VIDEO_SEEK = 35;
    static final int ITEM_NATIVE = 36;
    static final int ITEM_NATIVE_COMMAND = 37;
    static final int ITEM_ANIMATION = 38;
    static final int ITEM_ZOOM_TO = 39;
    static final int ITEM_SELECTION = 41;
    static final int ITEM_SCROLL_BY = 42;
    static final int ITEM_STICKY_CELLS = 43;
    static final int ITEM_ACCESSIBILITY_LABEL = 44;
    static final int ITEM_ACCESSIBILITY_FOCUS = 45;
    static final int ITEM_SCREEN = 46;
    static final int ITEM_OVERFLOW = 47;
    static final int ITEM_BLOCK_NATIVE = 48;
    static final int ITEM_SHADER = 49;
    static final int ITEM_SET_CLIPBOARD_IMAGE = 50;
    static final int ITEM_OPEN_URL = 51;
    static final int ITEM_PICK_IMAGES = 52;
    static final int ITEM_APPEARANCE = 53;
    static final int ITEM_POPUP_MENU = 54;
    static final int ITEM_QUIT = 55;
    static final int ITEM_BACK_PREVIEW = 56;
    static final int ITEM_HISTORY = 57;
    static final int ITEM_PICK_FILES = 58;
    static final int ITEM_SAVE_FILE = 59;
    static final int ITEM_DIRECTION = 60;
    static final int ITEM_PICK_DIRECTORIES = 62;
    static final int ITEM_OPEN_FILE = 63;
    static final int ITEM_SHARE = 64;
    static final int ITEM_INSTALL_PACKAGE = 65;
    static final int ITEM_CAN_INSTALL_PACKAGES = 66;
    static final int ITEM_INSTALL_SETTINGS = 67;
    static final int ITEM_SPEECH = 77;
    static final int ITEM_TAKE_PHOTO = 78;
    static final int ITEM_MATCH = 79;
    static final int ITEM_HAPTIC = 81;
    static final int ITEM_NOTIFICATION_PERMISSION = 82;
    static final int ITEM_SHOW_NOTIFICATION = 83;
    static final int ITEM_CLOSE_NOTIFICATION = 84;
    static final int ITEM_BADGE = 85;
    static final int ITEM_BIOMETRIC_AVAILABILITY = 86;
    static final int ITEM_BIOMETRIC_AUTHENTICATE = 87;
    static final int ITEM_OPEN_SURFACE = 68;
    static final int ITEM_OVERLAY_PERMISSION = 89;
    static final int ITEM_PERMISSION = 90;
    static final int ITEM_KEEP_AWAKE = 93;
    static final int ITEM_RELEASE_AWAKE = 94;
    static final int ITEM_AUDIO = 96;
    static final int ITEM_SHADER_TRANSITION = 75;
    static final int ITEM_SHADER_INPUT = 76;
    static final int ITEM_SPEAK = 102;
    static final int ITEM_AUTH_SESSION = 97;
    static final int ITEM_SENSOR = 103;
    static final int ITEM_ORIENTATION = 111;
    /**
     * Orientation values are bit masks: ORIENTATION_LANDSCAPE is 12, which is LANDSCAPE_LEFT (4) |
     * LANDSCAPE_RIGHT (8).
     */
    static final int ORIENTATION_PORTRAIT = 1;
    static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    static final int ORIENTATION_LANDSCAPE_LEFT = 4;
    static final int ORIENTATION_LANDSCAPE_RIGHT = 8;
    static final int ORIENTATION_LANDSCAPE = 12;
    static final int ITEM_KEEP_IMAGE = 112;
    static final int ITEM_RELEASE_IMAGE = 113;
    static final int ITEM_REQUEST_REVIEW = 115;
    static final int ITEM_GPU = 116;
    static final int ITEM_SAVE_PREFLIGHT_ANSWER = 117;
    static final int ITEM_SAVE_FILE_PREFLIGHT = 118;
    static final int ITEM_SYSTEM_GESTURES = 121;
    static final int ITEM_HAPTIC_PATTERN = 124;
    static final int ITEM_EDIT_MENU = 126;
    static final int ITEM_CAPTURE = 132;
    /**
     * Edit-menu entries are bit masks, so a combined set such as cut plus paste is 1 | 4 = 5.
     */
    static final int EDIT_CUT = 1;
    static final int EDIT_COPY = 2;
    static final int EDIT_PASTE = 4;
    static final int EDIT_SELECT_ALL = 8;
    static final int OVERLAY_DENIED = 0;
    static final int OVERLAY_GRANTED = 1;
    static final int OVERLAY_UNAVAILABLE = 2;
    static final int OVERLAY_END_DENIED = 1;
    static final int OVERLAY_END_UNAVAILABLE = 2;
    static final int OVERLAY_END_REVOKED = 3;
    static final int OVERLAY_END_REMOVED = 4;
    static final int OVERLAY_END_FAILED = 5;
    static final int NOTIFICATIONS_NOT_ASKED = 0;
    static final int NOTIFICATIONS_GRANTED = 1;
    static final int NOTIFICATIONS_DENIED = 2;
    static final int NOTIFICATIONS_UNAVAILABLE = 3;
    static final int PERMISSION_NOT_ASKED = 0;
    static final int PERMISSION_GRANTED = 1;
    static final int PERMISSION_DENIED = 2;
    static final int PERMISSION_UNKNOWN = 3;
    static final int PERMISSION_NOT_GATED = 4;
    static final int PERMISSION_UNAVAILABLE = 5;
    static final int PERMISSION_CHECK = 0;
    static final int PERMISSION_ASK = 1;
    static final int PERMISSION_OPEN_SETTINGS = 2;
    static final int PERMISSION_GUIDE = 3;
    static final int PERMISSION_STOP_GUIDE = 4;

    /**
     * Element kinds used with item creation, numbered 1 through 12 with no gaps.
     */
    static final int KIND_VIEW = 1;
    static final int KIND_TEXT = 2;
    static final int KIND_INPUT = 3;
    static final int KIND_SCROLL = 4;
    static final int KIND_IMAGE = 5;
    static final int KIND_MODAL = 6;
    static final int KIND_CANVAS = 7;
    static final int KIND_WEB = 8;
    static final int KIND_VIDEO = 9;
    static final int KIND_NATIVE = 10;
    static final int KIND_SHADER = 11;
    static final int KIND_GPU = 12;

    /**
     * Event codes. Like the item codes they skip values and are not in numeric order
     * (EVENT_VIDEO_PAUSE 42 sits among the low numbers), so any addition has to be checked for
     * collisions.
     */
    static final int EVENT_PRESS = 1;
    static final int EVENT_PRESS_DOWN = 2;
    static final int EVENT_PRESS_UP = 3;
    static final int EVENT_LONG_PRESS = 4;
    static final int EVENT_HOVER_IN = 5;
    static final int EVENT_HOVER_OUT = 6;
    static final int EVENT_FOCUS = 7;
    static final int EVENT_BLUR = 8;
    static final int EVENT_CHANGE_TEXT = 9;
    static final int EVENT_SUBMIT_EDITING = 10;
    static final int EVENT_SCROLL = 11;
    static final int EVENT_VIDEO_PAUSE = 42;
    static final int EVENT_LOAD_START = 12;
    static final int EVENT_PROGRESS = 13;
    static final int EVENT_LOAD = 14;
    static final int EVENT_ERROR = 15;
    static final int EVENT_LOAD_END = 16;
    static final int EVENT_PRESS_OUTSIDE = 17;
    static final int EVENT_BACK = 18;
    static final int EVENT_ALERT = 19;
    static final int EVENT_CLIPBOARD = 20;
    static final int EVENT_CONTEXT_MENU = 21;
    static final int EVENT_KEY = 22;
    static final int EVENT_PAN = 23;
    static final int EVENT_PINCH = 24;
    static final int EVENT_ROTATION = 25;
    static final int EVENT_MENU = 26;
    static final int EVENT_MESSAGE = 27;
    static final int EVENT_NAVIGATION_STATE_CHANGE = 28;
    static final int EVENT_END = 29;
    static final int EVENT_BUFFER = 30;
    static final int EVENT_FILE_DRAG_ENTER = 31;
    static final int EVENT_FILE_DRAG_LEAVE = 32;
    static final int EVENT_FILE_DROP = 33;
    static final int EVENT_NATIVE = 34;
    static final int EVENT_NATIVE_SIZE = 35;
    static final int EVENT_ANIMATION = 36;
    static final int EVENT_SCROLL_DRAG_START = 37;
    static final int EVENT_SCROLL_DRAG_END = 38;
    static final int EVENT_MOMENTUM_START = 39;
    static final int EVENT_MOMENTUM_END = 40;
    static final int EVENT_REFRESH = 41;
    static final int EVENT_SELECTION_CHANGE = 43;
    static final int EVENT_KEY_PRESS = 44;
    static final int EVENT_COMPOSITION_CHANGE = 45;
    static final int EVENT_ACCESSIBILITY_ACTION = 46;
    static final int EVENT_HOVER_MOVE = 49;
    static final int EVENT_DOWNLOAD = 50;
    static final int EVENT_TOUCH = 51;
    static final int EVENT_CARET_MOVE = 52;
    static final int EVENT_PASTE = 53;
    static final int EVENT_SCREEN_HEADER = 54;
    static final int EVENT_OPEN_URL = 55;
    static final int EVENT_PICK = 56;
    static final int EVENT_VIDEO_PLAY = 57;
    static final int EVENT_BACK_STARTED = 58;
    static final int EVENT_BACK_CANCELLED = 59;
    static final int EVENT_SCROLL_END = 60;
    static final int EVENT_WHEEL = 61;
    static final int EVENT_FILES = 62;
    static final int EVENT_MODAL_SHOWN = 63;
    static final int EVENT_MODAL_DISMISSED = 64;
    static final int EVENT_SCREEN_INSETS = 65;
    static final int EVENT_SPEECH = 73;
    static final int EVENT_INPUT_MODALITY = 75;
    static final int EVENT_NOTIFICATION = 76;
    static final int EVENT_NOTIFICATION_PRESS = 77;
    static final int EVENT_BIOMETRIC = 78;
    static final int EVENT_OVERLAY_PERMISSION = 80;
    static final int EVENT_PERMISSION = 82;
    static final int EVENT_OPEN_LINKS = 87;
    static final int EVENT_AUTH_SESSION = 86;
    static final int EVENT_SPEAK = 90;
    static final int EVENT_SAVE_PREFLIGHT = 99;
    static final int EVENT_SHARED = 102;
    static final int EVENT_EDIT_ACTION = 106;

    static final int VIDEO_PAUSE_INTERRUPTION = 0;
    static final int VIDEO_PAUSE_ROUTE_LOST = 1;
    static final int VIDEO_PAUSE_CONTROLS = 2;
    static final int BIOMETRIC_NONE = 0;
    static final int BIOMETRIC_FACE = 1;
    static final int BIOMETRIC_FINGERPRINT = 2;
    static final int BIOMETRIC_SUCCESS = 1;
    static final int BIOMETRIC_FAILURE = 2;
    static final int BIOMETRIC_CANCELLED = 3;
    static final int BIOMETRIC_UNAVAILABLE = 4;
    static final int HAPTIC_SELECTION = 1;
    static final int HAPTIC_LIGHT = 2;
    static final int HAPTIC_MEDIUM = 3;
    static final int HAPTIC_HEAVY = 4;
    static final int HAPTIC_SOFT = 5;
    static final int HAPTIC_RIGID = 6;
    static final int HAPTIC_SUCCESS = 7;
    static final int HAPTIC_WARNING = 8;
    static final int HAPTIC_ERROR = 9;
    static final int MODALITY_KEYBOARD = 1;
    static final int MODALITY_POINTER = 2;
    static final int POINTER_EVENTS_NONE = 1;
    static final int POINTER_EVENTS_BOX_NONE = 2;
    static final int POINTER_EVENTS_BOX_ONLY = 3;
    static final int MOUSE_BUTTON_NONE = 0;
    static final int MOUSE_BUTTON_LEFT = 1;
    static final int MOUSE_BUTTON_RIGHT = 2;
    static final int MOUSE_BUTTON_MIDDLE = 3;
    static final int MOUSE_BUTTON_BACK = 4;
    static final int MOUSE_BUTTON_FORWARD = 5;
    static final int WEB_RELOAD = 1;
    static final int WEB_GO_BACK = 2;
    static final int WEB_GO_FORWARD = 3;
    static final int WEB_STOP_LOADING = 4;
    static final int WEB_POST_MESSAGE = 5;
    static final int WEB_INJECT_JAVASCRIPT = 6;
    static final int WEB_LOAD = 8;
    static final int GESTURE_BEGAN = 1;
    static final int GESTURE_CHANGED = 2;
    static final int GESTURE_ENDED = 3;
    static final int GESTURE_CANCELLED = 4;

    /**
     * Accessibility role codes; 37 is not used. KEY_USE_ values after them are bit masks that can
     * be combined, for example PRESS | TEXT = 9.
     */
    static final int ROLE_BUTTON = 1;
    static final int ROLE_LINK = 2;
    static final int ROLE_HEADER = 3;
    static final int ROLE_IMAGE = 4;
    static final int ROLE_CHECKBOX = 5;
    static final int ROLE_SWITCH = 6;
    static final int ROLE_RADIO = 7;
    static final int ROLE_TAB = 8;
    static final int ROLE_TEXT = 9;
    static final int ROLE_TEXT_FIELD = 10;
    static final int ROLE_RADIO_GROUP = 11;
    static final int ROLE_TAB_LIST = 12;
    static final int ROLE_MENU = 13;
    static final int ROLE_MENU_ITEM = 14;
    static final int ROLE_DIALOG = 15;
    static final int ROLE_ALERT = 16;
    static final int ROLE_ADJUSTABLE = 17;
    static final int ROLE_PROGRESS_BAR = 18;
    static final int ROLE_TABLE = 19;
    static final int ROLE_GRID = 20;
    static final int ROLE_ROW_GROUP = 21;
    static final int ROLE_ROW = 22;
    static final int ROLE_COLUMN_HEADER = 23;
    static final int ROLE_CELL = 24;
    static final int ROLE_LISTBOX = 25;
    static final int ROLE_OPTION = 26;
    static final int ROLE_GROUP = 27;
    static final int ROLE_REGION = 28;
    static final int ROLE_NAVIGATION = 29;
    static final int ROLE_TREE = 30;
    static final int ROLE_TREE_ITEM = 31;
    static final int ROLE_TOOLBAR = 32;
    static final int ROLE_MENU_ITEM_CHECKBOX = 33;
    static final int ROLE_MENU_ITEM_RADIO = 34;
    static final int ROLE_SPIN_BUTTON = 35;
    static final int ROLE_COMBOBOX = 36;
    static final int ROLE_STATUS = 38;
    static final int ROLE_SEARCH_FIELD = 39;
    static final int KEY_USE_PRESS = 1;
    static final int KEY_USE_ADJUST = 2;
    static final int KEY_USE_SELECT = 4;
    static final int KEY_USE_TEXT = 8;
    static final int ACCESSIBLE_YES = 1;
    static final int ACCESSIBLE_NO = 2;
    static final int SPOKEN_LINK = 0;
    static final int SPOKEN_TAB = 1;
    static final int SPOKEN_SEARCH_BOX = 2;
    static final int SPOKEN_STATUS = 3;
    static final int SPOKEN_MENU = 4;
    static final int SPOKEN_MENU_ITEM = 5;
    static final int SPOKEN_DIALOG = 6;
    static final int SPOKEN_ALERT = 7;
    static final int SPOKEN_TABLE = 8;
    static final int SPOKEN_GRID = 9;
    static final int SPOKEN_ROW = 10;
    static final int SPOKEN_COLUMN_HEADER = 11;
    static final int SPOKEN_CELL = 12;
    static final int SPOKEN_PARTIALLY_CHECKED = 13;
    static final int SPOKEN_EXPANDED = 14;
    static final int SPOKEN_COLLAPSED = 15;
    static final int SPOKEN_SEPARATOR = 16;
    static final int SPOKEN_SPIN_BUTTON = 17;
    static final int SPOKEN_HEADING_LEVEL = 18;
    static final int SPOKEN_LEVEL = 19;
    static final int SPOKEN_LIST_BOX = 20;
    static final int SPOKEN_OPTION = 21;
    static final int SPOKEN_COMBO_BOX = 22;
    static final int SPOKEN_GROUP = 23;
    static final int SPOKEN_REGION = 24;
    static final int SPOKEN_NAVIGATION = 25;
    static final int SPOKEN_TREE = 26;
    static final int SPOKEN_TREE_ITEM = 27;
    static final int SPOKEN_TOOLBAR = 28;
    static final int SPOKEN_PRESSED = 29;
    static final int SPOKEN_BUSY = 30;

    static final int KEYBOARD_EMAIL = 1;
    static final int KEYBOARD_NUMBER = 2;
    static final int KEYBOARD_DECIMAL = 3;
    static final int KEYBOARD_PHONE = 4;
    static final int KEYBOARD_URL = 5;
    static final int RESIZE_COVER = 0;
    static final int RESIZE_CONTAIN = 1;
    static final int RESIZE_STRETCH = 2;
    static final int RESIZE_CENTER = 3;
    static final int RESIZE_SCALE_DOWN = 4;
    static final int MODAL_SLIDE = 0;
    static final int MODAL_FADE = 1;
    static final int ALERT_CANCEL = 1;
    static final int ALERT_DESTRUCTIVE = 2;
    /**
     * Transition flags are bits 0 to 4, so any combination fits in the low five bits, for example
     * OPACITY | TRANSFORM = 5.
     */
    static final int TRANSITION_OPACITY = 1 << 0;
    static final int TRANSITION_BACKGROUND = 1 << 1;
    static final int TRANSITION_TRANSFORM = 1 << 2;
    static final int TRANSITION_BORDER = 1 << 3;
    static final int TRANSITION_SHADOW = 1 << 4;
    static final int STATUS_BAR_DARK = 2;
    static final int STATUS_BAR_LIGHT = 3;

    /**
     * Canvas drawing opcodes. The hex literals carry on the decimal run: 0x0010 is 16 after
     * DRAW_CLOSE_PATH (15), 0x0021 and 0x0022 are 33 and 34, and 0x0024 is 36.
     */
    static final int DRAW_SAVE = 1;
    static final int DRAW_RESTORE = 2;
    static final int DRAW_TRANSLATE = 3;
    static final int DRAW_SCALE = 4;
    static final int DRAW_ROTATE = 5;
    static final int DRAW_BEGIN_PATH = 6;
    static final int DRAW_MOVE_TO = 7;
    static final int DRAW_LINE_TO = 8;
    static final int DRAW_QUAD_TO = 9;
    static final int DRAW_CUBIC_TO = 10;
    static final int DRAW_ARC = 11;
    static final int DRAW_RECT = 12;
    static final int DRAW_ROUND_RECT = 13;
    static final int DRAW_ELLIPSE = 14;
    static final int DRAW_CLOSE_PATH = 15;
    static final int DRAW_FILL = 0x0010;
    static final int DRAW_STROKE = 0x0011;
    static final int DRAW_CLIP = 0x0012;
    static final int DRAW_FILL_COLOR = 19;
    static final int DRAW_STROKE_COLOR = 20;
    static final int DRAW_LINE_WIDTH = 21;
    static final int DRAW_LINE_CAP = 22;
    static final int DRAW_LINE_JOIN = 23;
    static final int DRAW_ALPHA = 24;
    static final int DRAW_FILL_TEXT = 25;
    static final int DRAW_CLEAR = 26;
    static final int DRAW_FILL_GRADIENT = 27;
    static final int DRAW_STROKE_GRADIENT = 28;
    static final int DRAW_TRANSFORM = 29;
    static final int DRAW_SET_TRANSFORM = 30;
    static final int DRAW_COMPOSITE = 31;
    static final int DRAW_LINE_DASH = 32;
    static final int DRAW_LINE_DASH_OFFSET = 0x0021;
    static final int DRAW_MITER_LIMIT = 0x0022;
    static final int DRAW_SHADOW = 35;
    static final int DRAW_STROKE_TEXT = 0x0024;
    static final int DRAW_IMAGE = 37;
    static final int DRAW_VERTICES = 40;
    static final int DRAW_ATLAS = 41;
    static final int SPREAD_REFLECT = 1;
    static final int SPREAD_REPEAT = 2;
    static final int CAP_ROUND = 1;
    static final int CAP_SQUARE = 2;
    static final int JOIN_ROUND = 1;
    static final int JOIN_BEVEL = 2;
    static final int IDIOM_PHONE = 0;
    static final int IDIOM_TABLET = 1;
    static final int IDIOM_TV = 4;
    static final int SELECTABLE_ON = 1;
    static final int SELECTABLE_OFF = 2;
    static final int APPEARANCE_LIGHT = 1;
    static final int APPEARANCE_DARK = 2;
    static final int ALIGN_CENTER = 2;
    static final int ALIGN_END = 3;
    static final int ALIGN_JUSTIFY = 4;
    static final int ELLIPSIZE_HEAD = 2;
    static final int ELLIPSIZE_MIDDLE = 3;
    static final int ELLIPSIZE_CLIP = 4;
    static final int DECORATION_SOLID = 1;
    static final int DECORATION_DOUBLE = 2;
    static final int DECORATION_DOTTED = 3;
    static final int DECORATION_DASHED = 4;
    static final int DECORATION_WAVY = 5;
    static final int BORDER_SOLID = 0;
    static final int BORDER_DASHED = 2;
    static final int BORDER_DOTTED = 3;
    static final int GRADIENT_LINEAR = 0;
    static final int GRADIENT_RADIAL = 1;
    static final int GRADIENT_CONIC = 2;
    static final int VALIGN_TEXT_TOP = 2;
    static final int VALIGN_TEXT_BOTTOM = 3;
    static final int VALIGN_MIDDLE = 4;

    /**
     * Reads with no bulk reader, so an EXT_BULK frame comes back as a raw EXTENDED message whose
     * payload starts with 4, and it is not reassembled.
     */
    static Message readMessage(DataInputStream input) throws IOException {
        return readMessage(input, null);
    }

    // Returns null at end of stream. An EXTENDED message carries its extended
    // kind as the first payload byte; EXT_BULK fragments are handed to the bulk
    // reader and only the reassembled message is returned.
    static Message readMessage(DataInputStream input, BulkReader bulk) throws IOException {
        // The loop only repeats after a bulk fragment that did not complete its message; every
        // other path returns or throws on its first pass.
        while (true) {
            int kind = input.read();
            // -1 only comes from a clean end of stream before any byte of a new frame. A stream
            // that stops partway through a frame throws instead.
            if (kind == -1) return null;
            if (kind < 1 || kind > EXTENDED) {
                throw invalidMessage("unexpected message kind " + kind);
            }
            int length;
            try {
                // The length counts every payload byte, including the extended kind byte of an
                // EXTENDED frame.
                length = input.readInt();
            } catch (EOFException e) {
                throw invalidMessage("incomplete message header");
            }
            if (length < 0 || length > MAX_MESSAGE_SIZE) {
                // A negative int is shown unsigned in the message, so a length field of FF FF FF
                // FF is reported as 4294967295.
                throw invalidMessage("message length " + Integer.toUnsignedLong(length)
                        + " exceeds " + MAX_MESSAGE_SIZE + " bytes");
            }
            int extended = -1;
            if (kind == EXTENDED) {
                // A zero length cannot hold the extended kind byte, so it is rejected before
                // anything further is read.
                if (length == 0) throw invalidMessage("extended message without its kind");
                try {
                    extended = input.readUnsignedByte();
                } catch (EOFException e) {
                    throw invalidMessage("incomplete message payload (expected " + length + " bytes)");
                }
                if (!isExtended(extended)) {
                    throw invalidMessage("unexpected extended message kind " + extended);
                }
                // A bulk fragment must carry more than the extended kind byte. length - 1 is what
                // is left for the fragment header and data. With no reader, or with length 1, the
                // frame falls through and is returned as an ordinary EXTENDED message.
                if (extended == EXT_BULK && length > 1 && bulk != null) {
                    Message message = bulk.read(input, length - 1);
                    if (message != null) return message;
                    continue;
                }
            }
            // The extended kind byte has already been read from the stream, so it is written into
            // slot 0 and only length - 1 further bytes are read. Example: 1F 00 00 00 03 0B AA BB
            // gives kind 0x1f and payload {0x0B, 0xAA, 0xBB}.
            byte[] payload = new byte[length];
            int offset = 0;
            if (extended >= 0) {
                payload[0] = (byte) extended;
                offset = 1;
            }
            try {
                input.readFully(payload, offset, length - offset);
            } catch (EOFException e) {
                throw invalidMessage("incomplete message payload (expected " + length + " bytes)");
            }
            return new Message(kind, payload);
        }
    }

    /**
     * The accepted values are exactly 1 through 15, so 0 and anything above 15 are rejected. A new
     * EXT_ code has to be added here, or readMessage will refuse frames that carry it.
     */
    static boolean isExtended(int kind) {
        switch (kind) {
        case EXT_FRAME_RATE, EXT_AUDIO_FILE, EXT_GPU_FRAME, EXT_BULK, EXT_DOWNLOAD, EXT_AUDIO_OUTPUT,
                EXT_GEOMETRY, EXT_ASSET_READ, EXT_GAME_SERVICES, EXT_DISCOVERY, EXT_SURFACE_RESET,
                EXT_KEY_REPLY, EXT_PLAY_UPDATE, EXT_CLOUD_STORAGE, EXT_DATA_SYNC:
            return true;
        default:
            return false;
        }
    }

    // Reassembles a message larger than BULK_CHUNK from in-order fragments.
    // Each fragment starts with kind(1), total size(4) and offset(4).
    static final class BulkReader {
        /**
         * Reassembly state that lasts across calls. data is null between messages, and received
         * counts the bytes filled so far, which is always the offset the next fragment must start
         * at.
         */
        private int kind;
        private byte[] data;
        private int received;

        /**
         * length is the fragment size after the extended kind byte, header included. It returns
         * null while bytes are still missing and returns the finished message on the fragment that
         * fills it. Example: a 40000-byte message arrives as offset 0 with 32768 bytes (returns
         * null), then offset 32768 with 7232 bytes (returns the message).
         */
        Message read(DataInputStream input, int length) throws IOException {
            // After the 9-byte header, the data part must be 1 to BULK_CHUNK bytes, so length must
            // be above 9 and at most 32777.
            if (length <= BULK_HEADER || length > BULK_CHUNK + BULK_HEADER) {
                throw invalidMessage("invalid bulk fragment length");
            }
            int messageKind;
            int size;
            int offset;
            try {
                messageKind = input.readUnsignedByte();
                size = input.readInt();
                offset = input.readInt();
            } catch (EOFException e) {
                throw invalidMessage("incomplete bulk fragment header");
            }
            length -= BULK_HEADER;
            // Only these inner kinds may be sent in fragments. Any other kind ends the stream with
            // an error.
            if (messageKind != IMAGE && messageKind != CANVAS_IMAGE && messageKind != FONT_DATA
                    && messageKind != PIXEL_FRAME && messageKind != BATCH) {
                throw invalidMessage("unexpected bulk message kind " + messageKind);
            }
            // size must be too big for one fragment and within the frame cap. offset <= size -
            // length makes sure this fragment's data ends inside the buffer.
            if (size <= BULK_CHUNK || size > MAX_MESSAGE_SIZE
                    || offset < 0 || offset > size - length) {
                throw invalidMessage("invalid bulk message size or offset");
            }
            // Only a fragment at offset 0 can start a message. A fragment at a later offset with
            // nothing in progress fails the next check.
            if (data == null && offset == 0) {
                kind = messageKind;
                data = new byte[size];
            }
            // Fragments must arrive in order with no gaps and must keep the same kind and size. A
            // new offset-0 fragment while a message is half-built fails here because received is
            // no longer 0.
            if (data == null || messageKind != kind || size != data.length || offset != received) {
                throw invalidMessage("out-of-order bulk fragment");
            }
            try {
                input.readFully(data, offset, length);
            } catch (EOFException e) {
                throw invalidMessage("incomplete bulk fragment payload");
            }
            received += length;
            if (received < size) return null;
            Message message = new Message(kind, data);
            // The finished buffer is handed over with the message and the reader's state is reset,
            // so the next offset-0 fragment starts a new message.
            data = null;
            received = 0;
            return message;
        }

        /**
         * Throws when a message was started but its last fragment never came, so a cut-off bulk
         * transfer is reported instead of being dropped without notice.
         */
        void end() throws IOException {
            if (data != null) throw invalidMessage("incomplete bulk message");
        }
    }

    /**
     * Builds the exception for every framing error with one shared prefix and hint. It returns the
     * exception instead of throwing it, so each call site reads throw invalidMessage(...) and
     * plainly ends there.
     */
    private static IOException invalidMessage(String detail) {
        return new IOException("NSGo pipe: " + detail
                + "; stdout is reserved for the runtime protocol; write logs to stderr and call nsgotest.Main or nsgotest.MainFunc from TestMain when testing");
    }

    /**
     * No instances: every member is static.
     */
    private Protocol() {}

    /**
     * Reads a 4-byte big-endian count and then that many bytes, with no cap. A negative count
     * makes the array allocation throw NegativeArraySizeException.
     */
    static byte[] readBytes(DataInputStream input) throws IOException {
        int length = input.readInt();
        byte[] data = new byte[length];
        input.readFully(data);
        return data;
    }

    /**
     * Same layout as readBytes, decoded as UTF-8. Malformed sequences are replaced rather than
     * rejected, as new String(byte[], Charset) does.
     */
    static String readString(DataInputStream input) throws IOException {
        int length = input.readInt();
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Mirror of readString: the prefix counts UTF-8 bytes, not chars, so "é" is written as 00 00
     * 00 02 C3 A9. A null value throws NullPointerException.
     */
    static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * bit is a position, not a mask: flag(5, 2) tests 5 & 4 and returns true. Java uses only the
     * low five bits of a shift count, so bit 32 tests bit 0 again.
     */
    static boolean flag(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    // Paste manifest lines are tab-separated, one entry per line.
    static void appendPasteHTML(StringBuilder manifest, String html) {
        // Null or empty HTML adds no line. Otherwise the UTF-8 bytes are Base64-encoded so tabs
        // and newlines cannot break the line format: "hi" becomes html\taGk= followed by a
        // newline.
        if (html == null || html.isEmpty()) return;
        manifest.append("html\t")
                .append(Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)))
                .append('\n');
    }

    static void appendPasteURI(StringBuilder manifest, String uri) {
        // The URI is added without encoding, so a tab or newline inside it is copied into the
        // manifest unchanged. Null or empty adds nothing.
        if (uri == null || uri.isEmpty()) return;
        manifest.append("uri\t").append(uri).append('\n');
    }

    static void appendPasteFile(StringBuilder manifest, String name, byte[] data) {
        // Only the name decides whether a line is written; null data counts as empty, which gives
        // file, the name, and an empty Base64 field. The name is not encoded.
        if (name == null || name.isEmpty()) return;
        manifest.append("file\t").append(name).append('\t')
                .append(Base64.getEncoder().encodeToString(data == null ? new byte[0] : data)).append('\n');
    }

}
