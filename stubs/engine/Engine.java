/*
 * Stand-in for the engine program, which lives outside this repository and can't be had here. It
 * plays a script against the host: it writes the frames the script spells out to stdout and reads
 * the host's frames from stdin, printing each as one line to the transcript (stderr, or the file
 * given after the script). Frames are [u8 kind][i32 big-endian length][payload] both ways. It
 * holds no feature logic: what a job does, the host's own code does.
 *
 * Run: java stubs/engine/Engine.java SCRIPT [TRANSCRIPT]. Kind names are looked up in
 * src/main/java/dev/oneo/nsgo/Protocol.java, relative to the working directory. Script lines:
 *   send KIND field...   KIND a Protocol constant name or a number; fields: u8:1 i32:7 i64:9
 *                        f32:1.5 f64:2 bool:true str:"text" (i32 length + UTF-8) utf:"text"
 *                        (writeUTF) hex:0a0b json:{...} (UTF-8 bytes) file:PATH (raw bytes),
 *                        bytes:{fields} ([i32 length][fields]), and item:OP:ID{fields} (a BATCH
 *                        item op: [u8 op][i32 id][i32 length][body]);
 *                        u8, i16 and i32 also take a Protocol constant name
 *   write PATH field...  writes the fields' bytes to the file PATH (the engine's files, such as
 *                        a widget timeline)
 *   expect KIND [ms]     waits for a host frame of that kind; the run fails if none comes
 *   sleep MS
 *   exit
 * Lines starting with # are comments; ${NAME} in a line takes the environment variable NAME.
 */

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class Engine {
  static final Map<String, Integer> names = new HashMap<>();
  static final Map<Integer, String> outbound = new HashMap<>();
  static final List<int[]> received = new ArrayList<>();
  static PrintStream log = System.err;

  public static void main(String[] args) throws Exception {
    String protocol = Files.readString(Path.of("src/main/java/dev/oneo/nsgo/Protocol.java"));
    Matcher m = Pattern.compile("static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(protocol);
    int first = protocol.indexOf("int START = "), last = protocol.indexOf("int DATA_SYNC_REPORT = ");
    while (m.find()) {
      names.put(m.group(1), Integer.decode(m.group(2)));
      // Host-to-engine kinds: the hex constants from START to DATA_SYNC_REPORT.
      if (m.start() >= first - 20 && m.start() <= last && m.group(2).startsWith("0x")) {
        outbound.put(Integer.decode(m.group(2)), m.group(1));
      }
    }
    if (args.length > 1) log = new PrintStream(new FileOutputStream(args[1], true), true, StandardCharsets.UTF_8);
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(System.out));
    DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
    Thread reader = new Thread(() -> read(in));
    reader.setDaemon(true);
    reader.start();
    for (String raw : Files.readAllLines(Path.of(args[0]))) {
      String line = Pattern.compile("\\$\\{(\\w+)}").matcher(raw.strip())
          .replaceAll(name -> Matcher.quoteReplacement(String.valueOf(System.getenv(name.group(1)))));
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] words = split(line);
      switch (words[0]) {
        case "send" -> {
          int kind = kind(words[1]);
          byte[] payload = fields(Arrays.copyOfRange(words, 2, words.length));
          out.writeByte(kind);
          out.writeInt(payload.length);
          out.write(payload);
          out.flush();
          log.println("> " + words[1] + " len=" + payload.length);
        }
        case "write" -> {
          String path = words[1];
          Files.write(Path.of(path), fields(Arrays.copyOfRange(words, 2, words.length)));
          log.println("> write " + path);
        }
        case "expect" -> {
          int kind = kind(words[1]);
          long until = System.currentTimeMillis() + (words.length > 2 ? Long.parseLong(words[2]) : 5000);
          if (!await(kind, until)) {
            log.println("FAIL expect " + words[1]);
            System.exit(1);
          }
        }
        case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
        case "exit" -> {
          log.println("exit");
          System.exit(0);
        }
        default -> throw new IllegalArgumentException("unknown script line: " + line);
      }
    }
    log.println("exit");
    System.exit(0);
  }

  static int kind(String word) {
    if (word.matches("-?\\d+|0x[0-9a-fA-F]+")) return Integer.decode(word);
    Integer value = names.get(word);
    if (value == null) throw new IllegalArgumentException("unknown kind " + word);
    return value;
  }

  /** Splits on spaces outside double quotes and braces. */
  static String[] split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    boolean quoted = false;
    int depth = 0;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\' && quoted && i + 1 < line.length()) {
        word.append(c).append(line.charAt(++i));
        continue;
      }
      if (c == '"') quoted = !quoted;
      if (!quoted && (c == '{' || c == '[')) depth++;
      if (!quoted && (c == '}' || c == ']')) depth--;
      if (c == ' ' && !quoted && depth == 0) {
        if (word.length() > 0) words.add(word.toString());
        word.setLength(0);
      } else {
        word.append(c);
      }
    }
    if (word.length() > 0) words.add(word.toString());
    return words.toArray(new String[0]);
  }

  static byte[] fields(String[] words) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    for (String word : words) {
      int colon = word.indexOf(':');
      String type = word.substring(0, colon), value = word.substring(colon + 1);
      switch (type) {
        case "u8" -> out.writeByte(kind(value));
        case "i16" -> out.writeShort(kind(value));
        case "i32" -> out.writeInt(value.matches("[A-Z_]+") ? kind(value) : (int) (long) Long.decode(value));
        case "i64" -> out.writeLong(Long.decode(value));
        case "f32" -> out.writeFloat(Float.parseFloat(value));
        case "f64" -> out.writeDouble(Double.parseDouble(value));
        case "bool" -> out.writeBoolean(Boolean.parseBoolean(value));
        case "str" -> {
          byte[] bytes = unquote(value).getBytes(StandardCharsets.UTF_8);
          out.writeInt(bytes.length);
          out.write(bytes);
        }
        case "utf" -> out.writeUTF(unquote(value));
        case "hex" -> out.write(HexFormat.of().parseHex(value));
        case "json" -> out.write(value.getBytes(StandardCharsets.UTF_8));
        case "file" -> out.write(Files.readAllBytes(Path.of(value)));
        case "bytes" -> {
          // A length-prefixed block: [i32 length][fields].
          byte[] block = fields(split(value.substring(1, value.length() - 1)));
          out.writeInt(block.length);
          out.write(block);
        }
        case "item" -> {
          // A BATCH item op: [u8 op][i32 node id][i32 length][body].
          int brace = value.indexOf('{'), colon2 = value.indexOf(':');
          byte[] body = fields(split(value.substring(brace + 1, value.length() - 1)));
          out.writeByte(kind(value.substring(0, colon2)));
          out.writeInt(kind(value.substring(colon2 + 1, brace)));
          out.writeInt(body.length);
          out.write(body);
        }
        default -> throw new IllegalArgumentException("unknown field " + word);
      }
    }
    return buffer.toByteArray();
  }

  static String unquote(String value) {
    if (!value.startsWith("\"")) return value;
    return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
  }

  static void read(DataInputStream in) {
    try {
      while (true) {
        int kind = in.readUnsignedByte();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        log.println("< " + outbound.getOrDefault(kind, "kind") + "(" + kind + ") len=" + payload.length
            + " hex=" + HexFormat.of().formatHex(payload, 0, Math.min(payload.length, 256)) + texts(payload));
        synchronized (received) {
          received.add(new int[] {kind});
          received.notifyAll();
        }
      }
    } catch (IOException e) {
      log.println("host closed");
      System.exit(0);
    }
  }

  static boolean await(int kind, long until) throws InterruptedException {
    synchronized (received) {
      while (true) {
        for (Iterator<int[]> it = received.iterator(); it.hasNext(); ) {
          if (it.next()[0] == kind) {
            it.remove();
            return true;
          }
        }
        long left = until - System.currentTimeMillis();
        if (left <= 0) return false;
        received.wait(left);
      }
    }
  }

  /** The length-prefixed strings and the JSON text a payload holds, quoted. */
  static String texts(byte[] payload) {
    StringBuilder found = new StringBuilder();
    String whole = new String(payload, StandardCharsets.UTF_8);
    int brace = whole.indexOf('{');
    if (brace >= 0 && whole.lastIndexOf('}') > brace && whole.substring(brace).chars().noneMatch(c -> c < 9)) {
      return " " + whole.substring(brace, whole.lastIndexOf('}') + 1);
    }
    for (int i = 0; i + 4 <= payload.length; i++) {
      int n = ((payload[i] & 0xff) << 24) | ((payload[i + 1] & 0xff) << 16) | ((payload[i + 2] & 0xff) << 8) | (payload[i + 3] & 0xff);
      if (n <= 0 || n > payload.length - i - 4) continue;
      String text = new String(payload, i + 4, n, StandardCharsets.UTF_8);
      if (text.chars().allMatch(c -> c >= 32 && c != 0xfffd || c == '\n' || c == '\t')) {
        found.append(" \"").append(text).append('"');
        i += 3 + n;
      }
    }
    return found.toString();
  }
}
