/*
 * Turns JSON request messages carrying an id and an op into reflective calls on the Play Games
 * snapshots client, and reports JSON replies through a Reporter that echo the id and carry either
 * a result field or an error code such as unavailable, not_found, failed or conflict. Named files
 * map one-to-one to snapshots. The key-value ops keep every key in one reserved snapshot as a JSON
 * object of base64 strings, read and rewritten whole. Each SDK task is awaited through a proxy
 * listener, so replies arrive after handle returns. Conflicts found when opening are held in a
 * shared map until a resolve request names their id.
 */
package dev.oneo.nsgo;

import android.app.Activity;
import android.util.Base64;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges Play Games snapshots to a JSON message protocol.  The SDK is reached by reflection so
 * apps that omit Play Games still work.
 */
final class CloudStorage {
	/**
	 * Reserved snapshot holding the key-value map; listSnapshots leaves it out of file lists.
	 */
	private static final String KV_SNAPSHOT = "__nsgo_cloud_kv__";
	/** Last result of the sign-in probe. */
	static volatile boolean signedIn;
	/**
	 * Filled by reportSnapshotConflict and drained by resolveConflict; an entry stays until
	 * resolved, and a second conflict with the same id replaces the first.
	 */
	private static final Map<String, Object> conflicts = new ConcurrentHashMap<>();
	/** Key-value writes in the order they came; the first is the one under way. */
	private static final Deque<Runnable> kvWrites = new ArrayDeque<>();
	/**
	 * Receives UTF-8 JSON bytes. The key-value methods also pass their own Reporter to
	 * readSnapshot so they can inspect its reply before answering.
	 */
	interface Reporter { void report(byte[] json); }
	private CloudStorage() {}

	static boolean isSdkPresent() {
		// Catching Throwable covers NoClassDefFoundError and linkage errors as well as
		// ClassNotFoundException.
		try { Class.forName("com.google.android.gms.games.PlayGames"); return true; } catch (Throwable error) { return false; }
	}
	/**
	 * Every path ends in exactly one reportState call, which also updates signedIn. A null
	 * activity, a missing SDK, a failed task, a null result or any reflective failure all report
	 * false.
	 */
	static void probeState(Activity activity, Reporter sink) {
		if (activity == null || !isSdkPresent()) { reportState(sink, false); return; }
		try {
			Object client = Class.forName("com.google.android.gms.games.PlayGames").getMethod("getGamesSignInClient", Activity.class).invoke(null, activity);
			Object task = client.getClass().getMethod("isAuthenticated").invoke(client);
			addCompleteListener(task, result -> {
				try {
					if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) { reportState(sink, false); return; }
					Object authenticated = result.getClass().getMethod("getResult").invoke(result);
					reportState(sink, authenticated != null && Boolean.TRUE.equals(authenticated.getClass().getMethod("isAuthenticated").invoke(authenticated)));
				} catch (Throwable error) { reportState(sink, false); }
			});
		} catch (Throwable ignored) {
			reportState(sink, false);
		}
	}
	static void handle(Activity activity, byte[] request, Reporter sink) {
		// Starts at 0 so that a request which cannot be parsed still gets a failed reply, tagged
		// with id 0.
		long id = 0;
		try {
			JSONObject message = new JSONObject(new String(request, StandardCharsets.UTF_8));
			id = message.optLong("id"); String op = message.optString("op");
			if (activity == null || !isSdkPresent()) { replyError(sink, id, "unavailable", ""); return; }
			Object client = getSnapshotsClient(activity);
			if (client == null) { replyError(sink, id, "unavailable", ""); return; }
			switch (op) {
				case "read_file": readSnapshot(client, id, message.optString("name"), sink); break;
				// Base64.decode throws IllegalArgumentException on malformed input; the outer
				// catch turns it into a failed reply.
				case "write_file": writeSnapshot(client, id, message.optString("name"), Base64.decode(message.optString("data"), Base64.DEFAULT), sink); break;
				case "delete_file": deleteSnapshot(client, id, message.optString("name"), sink); break;
				case "list_files": listSnapshots(client, id, sink); break;
				case "get": readKv(client, id, message.optString("key"), sink); break;
				case "set": writeKvInTurn(client, id, message.optString("key"), Base64.decode(message.optString("data"), Base64.DEFAULT), false, sink); break;
				// Delete reuses the set path with delete true, so the value argument is never
				// read.
				case "delete": writeKvInTurn(client, id, message.optString("key"), null, true, sink); break;
				case "keys": listKvKeys(client, id, sink); break;
				case "resolve": resolveConflict(client, id, message.optString("conflictId"), Base64.decode(message.optString("data"), Base64.DEFAULT), sink); break;
				default: replyError(sink, id, "unavailable", "unsupported op: " + op);
			}
		} catch (Throwable error) {
			// Any synchronous failure becomes a failed reply, using the message or, when there is
			// none, the exception's toString. Failures inside task callbacks are caught by the
			// callbacks themselves.
			replyError(sink, id, "failed", error.getMessage() != null ? error.getMessage() : error.toString());
		}
	}
	private static Object getSnapshotsClient(Activity activity) {
		try { return Class.forName("com.google.android.gms.games.PlayGames").getMethod("getSnapshotsClient", Activity.class).invoke(null, activity); }
		catch (Throwable ignored) { return null; }
	}
	private static void readSnapshot(Object client, long id, String name, Reporter sink) throws Exception {
		// Opens without creating the snapshot; any unsuccessful open is reported as not_found,
		// which the key-value callers treat as an empty map.
		Object task = client.getClass().getMethod("open", String.class, boolean.class).invoke(client, name, false);
		addCompleteListener(task, result -> {
			try {
				if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) { replyError(sink, id, "not_found", ""); return; }
				Object payload = result.getClass().getMethod("getResult").invoke(result);
				// A conflict is not returned as data; reportSnapshotConflict sends both a conflict
				// push and an error reply for this id.
				if (Boolean.TRUE.equals(payload.getClass().getMethod("isConflict").invoke(payload))) { reportSnapshotConflict(id, name, payload.getClass().getMethod("getConflict").invoke(payload), sink); return; }
				Object data = payload.getClass().getMethod("getData").invoke(payload);
				if (data == null) { replyError(sink, id, "not_found", ""); return; }
				Object contents = data.getClass().getMethod("getSnapshotContents").invoke(data);
				byte[] bytes = (byte[])contents.getClass().getMethod("readFully").invoke(contents);
				findMethod(client.getClass(), "discardAndClose", 1).invoke(client, data);
				JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id);
				// Null contents are sent as an empty data string, so the reply always has a data
				// field.
				response.put("data", Base64.encodeToString(bytes != null ? bytes : new byte[0], Base64.NO_WRAP));
				sink.report(response.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private static void writeSnapshot(Object client, long id, String name, byte[] bytes, Reporter sink) throws Exception {
		// Opens with the create flag set, so writing to a new name makes the snapshot.
		Object task = client.getClass().getMethod("open", String.class, boolean.class).invoke(client, name, true);
		addCompleteListener(task, result -> {
			try {
				if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) { replyError(sink, id, "unavailable", ""); return; }
				Object payload = result.getClass().getMethod("getResult").invoke(result);
				if (Boolean.TRUE.equals(payload.getClass().getMethod("isConflict").invoke(payload))) { reportSnapshotConflict(id, name, payload.getClass().getMethod("getConflict").invoke(payload), sink); return; }
				Object data = payload.getClass().getMethod("getData").invoke(payload);
				Object contents = data.getClass().getMethod("getSnapshotContents").invoke(data);
				contents.getClass().getMethod("writeBytes", byte[].class).invoke(contents, (Object)bytes);
				// An unmodified builder is built only because commitAndClose needs a metadata
				// change argument.
				Object change = Class.forName("com.google.android.gms.games.snapshot.SnapshotMetadataChange$Builder").getDeclaredConstructor().newInstance();
				Object changeBuilt = change.getClass().getMethod("build").invoke(change);
				// Looked up by name and arity, since its parameter types are SDK classes that this
				// code never names directly.
				Method commit = findMethod(client.getClass(), "commitAndClose", 2);
				// The ok or failed reply is sent only once the commit task completes, not when the
				// bytes are written.
				addCompleteListener(commit.invoke(client, data, changeBuilt), committed -> {
					try { if (!Boolean.TRUE.equals(committed.getClass().getMethod("isSuccessful").invoke(committed))) replyError(sink, id, "failed", "commitAndClose failed"); else replyOk(sink, id); }
					catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
				});
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private static void deleteSnapshot(Object client, long id, String name, Reporter sink) throws Exception {
		Object task = client.getClass().getMethod("open", String.class, boolean.class).invoke(client, name, false);
		addCompleteListener(task, result -> {
			try {
				// Deleting something that cannot be opened counts as done, so deleting a missing
				// file replies ok.
				if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) { replyOk(sink, id); return; }
				Object payload = result.getClass().getMethod("getResult").invoke(result);
				if (Boolean.TRUE.equals(payload.getClass().getMethod("isConflict").invoke(payload))) { reportSnapshotConflict(id, name, payload.getClass().getMethod("getConflict").invoke(payload), sink); return; }
				Object data = payload.getClass().getMethod("getData").invoke(payload);
				if (data == null) { replyOk(sink, id); return; }
				Object metadata = data.getClass().getMethod("getMetadata").invoke(data);
				Method delete = findMethod(client.getClass(), "delete", 1);
				// The reply is ok once the delete task completes, whatever its outcome.
				addCompleteListener(delete.invoke(client, metadata), done -> replyOk(sink, id));
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private static void listSnapshots(Object client, long id, Reporter sink) throws Exception {
		Object task = client.getClass().getMethod("load", boolean.class).invoke(client, false);
		addCompleteListener(task, result -> {
			try {
				if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) { replyError(sink, id, "unavailable", ""); return; }
				Object payload = result.getClass().getMethod("getResult").invoke(result);
				// The load result wraps a metadata buffer, which is read by index and then
				// released.
				Object buffer = payload.getClass().getMethod("get").invoke(payload);
				JSONArray files = new JSONArray();
				if (buffer != null) {
					int count = (int)buffer.getClass().getMethod("getCount").invoke(buffer);
					Method get = buffer.getClass().getMethod("get", int.class);
					for (int i = 0; i < count; i++) {
						Object metadata = get.invoke(buffer, i); String name = (String)metadata.getClass().getMethod("getUniqueName").invoke(metadata);
						// Skips null names and the key-value snapshot, so clients see only their
						// own files.
						if (name != null && !KV_SNAPSHOT.equals(name)) files.put(name);
					}
					buffer.getClass().getMethod("release").invoke(buffer);
				}
				JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id); response.put("files", files);
				sink.report(response.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private static void readKv(Object client, long id, String key, Reporter sink) throws Exception {
		// readSnapshot replies into this lambda rather than sink; payload is the JSON reply it
		// built, which holds either base64 data or an error. A conflict's push, sent before its
		// error reply, is handed on as it is.
		readSnapshot(client, id, KV_SNAPSHOT, payload -> {
			try {
				JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8));
				if ("conflict".equals(envelope.optString("type"))) { sink.report(payload); return; }
				// An error reply already carries this id, so it is forwarded unchanged, including
				// not_found for a store that was never written.
				if (envelope.has("error") && !envelope.optString("error").isEmpty()) { sink.report(payload); return; }
				byte[] decodedPayload = Base64.decode(envelope.optString("data"), Base64.DEFAULT);
				JSONObject map = decodedPayload.length > 0 ? new JSONObject(new String(decodedPayload, StandardCharsets.UTF_8)) : new JSONObject();
				if (!map.has(key)) { replyError(sink, id, "not_found", ""); return; }
				// Values are stored already base64-encoded by writeKv, so the string goes back as
				// is. For example, {"a":"AQI="} answers get a with data AQI=.
				JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id); response.put("data", map.getString(key));
				sink.report(response.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	/**
	 * Runs a key-value write once each write before it has answered, so that it reads the map
	 * those wrote rather than the one they started from, and none of their keys is lost.
	 */
	private static void writeKvInTurn(Object client, long id, String key, byte[] value, boolean delete, Reporter sink) {
		// A conflict push comes before its error reply, so only a reply ends the turn.
		Reporter answer = json -> { sink.report(json); if (new String(json, StandardCharsets.UTF_8).contains("\"type\":\"reply\"")) nextKvWrite(); };
		Runnable write = () -> { try { writeKv(client, id, key, value, delete, answer); } catch (Throwable error) { replyError(answer, id, "failed", String.valueOf(error.getMessage())); } };
		synchronized (kvWrites) { kvWrites.add(write); if (kvWrites.size() > 1) return; }
		write.run();
	}
	private static void nextKvWrite() {
		Runnable next;
		synchronized (kvWrites) { kvWrites.poll(); next = kvWrites.peek(); }
		if (next != null) next.run();
	}
	private static void writeKv(Object client, long id, String key, byte[] value, boolean delete, Reporter sink) throws Exception {
		readSnapshot(client, id, KV_SNAPSHOT, payload -> {
			try {
				JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8));
				if ("conflict".equals(envelope.optString("type"))) { sink.report(payload); return; }
				JSONObject map = new JSONObject(); String readError = envelope.optString("error");
				// Read-modify-write: a missing store starts an empty map, while any other read
				// error is forwarded and nothing is written.
				if (readError.isEmpty()) { byte[] decodedPayload = Base64.decode(envelope.optString("data"), Base64.DEFAULT); if (decodedPayload.length > 0) map = new JSONObject(new String(decodedPayload, StandardCharsets.UTF_8)); }
				else if (!"not_found".equals(readError)) { sink.report(payload); return; }
				// Setting key k to bytes {1, 2} stores "k":"AQI=" in the map; a null value is
				// stored as an empty string.
				if (delete) map.remove(key); else map.put(key, Base64.encodeToString(value != null ? value : new byte[0], Base64.NO_WRAP));
				// The whole map is written back with the caller's id and sink, so the ok or error
				// reply from writeSnapshot answers this request.
				writeSnapshot(client, id, KV_SNAPSHOT, map.toString().getBytes(StandardCharsets.UTF_8), sink);
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private static void listKvKeys(Object client, long id, Reporter sink) throws Exception {
		readSnapshot(client, id, KV_SNAPSHOT, payload -> {
			try {
				JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8)); JSONArray keys = new JSONArray(); String readError = envelope.optString("error");
				if ("conflict".equals(envelope.optString("type"))) { sink.report(payload); return; }
				if (readError.isEmpty()) {
					byte[] decodedPayload = Base64.decode(envelope.optString("data"), Base64.DEFAULT);
					// names() returns null for an empty object, in which case keys stays an empty
					// array.
					if (decodedPayload.length > 0) { JSONArray names = new JSONObject(new String(decodedPayload, StandardCharsets.UTF_8)).names(); if (names != null) keys = names; }
				} else if (!"not_found".equals(readError)) { sink.report(payload); return; }
				JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id); response.put("keys", keys);
				sink.report(response.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	/**
	 * Reads both versions and their modified times, stores the conflict for a later resolve, then
	 * reports the same fields twice: once as a conflict push with the conflictId, and once as an
	 * error reply to this request id without it.
	 */
	private static void reportSnapshotConflict(long id, String name, Object conflict, Reporter sink) throws Exception {
		String conflictId = (String)conflict.getClass().getMethod("getConflictId").invoke(conflict);
		Object snapshot = conflict.getClass().getMethod("getSnapshot").invoke(conflict);
		Object conflicting = conflict.getClass().getMethod("getConflictingSnapshot").invoke(conflict);
		Object localContents = snapshot.getClass().getMethod("getSnapshotContents").invoke(snapshot);
		Object remoteContents = conflicting.getClass().getMethod("getSnapshotContents").invoke(conflicting);
		byte[] local = (byte[])localContents.getClass().getMethod("readFully").invoke(localContents);
		byte[] remote = (byte[])remoteContents.getClass().getMethod("readFully").invoke(remoteContents);
		Object localMeta = snapshot.getClass().getMethod("getMetadata").invoke(snapshot), remoteMeta = conflicting.getClass().getMethod("getMetadata").invoke(conflicting);
		long localTime = (long)localMeta.getClass().getMethod("getLastModifiedTimestamp").invoke(localMeta), remoteTime = (long)remoteMeta.getClass().getMethod("getLastModifiedTimestamp").invoke(remoteMeta);
		conflicts.put(conflictId, conflict);
		JSONObject push = new JSONObject(); push.put("type", "conflict"); push.put("conflictId", conflictId); push.put("name", name);
		push.put("local", Base64.encodeToString(local != null ? local : new byte[0], Base64.NO_WRAP)); push.put("remote", Base64.encodeToString(remote != null ? remote : new byte[0], Base64.NO_WRAP));
		push.put("localTimeMs", localTime); push.put("remoteTimeMs", remoteTime); sink.report(push.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject(); reply.put("type", "reply"); reply.put("id", id); reply.put("error", "conflict"); reply.put("name", name);
		reply.put("local", Base64.encodeToString(local != null ? local : new byte[0], Base64.NO_WRAP)); reply.put("remote", Base64.encodeToString(remote != null ? remote : new byte[0], Base64.NO_WRAP));
		reply.put("localTimeMs", localTime); reply.put("remoteTimeMs", remoteTime); sink.report(reply.toString().getBytes(StandardCharsets.UTF_8));
	}
	private static void resolveConflict(Object client, long id, String conflictId, byte[] data, Reporter sink) throws Exception {
		// Removed before use, so each conflict id resolves at most once; a repeated or unknown id
		// gets not_found.
		Object conflict = conflicts.remove(conflictId);
		if (conflict == null) { replyError(sink, id, "not_found", "unknown conflict id"); return; }
		// The client's chosen bytes go into the conflict's resolution contents, and are committed
		// under the local snapshot's id.
		Object contents = conflict.getClass().getMethod("getResolutionSnapshotContents").invoke(conflict);
		contents.getClass().getMethod("writeBytes", byte[].class).invoke(contents, (Object)data);
		Object snapshot = conflict.getClass().getMethod("getSnapshot").invoke(conflict);
		Object metadata = snapshot.getClass().getMethod("getMetadata").invoke(snapshot);
		String name = (String)metadata.getClass().getMethod("getSnapshotId").invoke(metadata);
		Object change = Class.forName("com.google.android.gms.games.snapshot.SnapshotMetadataChange$Builder").getDeclaredConstructor().newInstance();
		Object build = change.getClass().getMethod("build").invoke(change);
		// Called as resolveConflict(conflictId, name, metadata change, contents), matching the
		// four-argument overload found by arity.
		Method resolve = findMethod(client.getClass(), "resolveConflict", 4);
		addCompleteListener(resolve.invoke(client, conflictId, name, build, contents), result -> {
			try { if (!Boolean.TRUE.equals(result.getClass().getMethod("isSuccessful").invoke(result))) replyError(sink, id, "failed", "resolveConflict failed"); else replyOk(sink, id); }
			catch (Throwable error) { replyError(sink, id, "failed", String.valueOf(error.getMessage())); }
		});
	}
	private interface TaskCallback { void onComplete(Object task); }
	/**
	 * Builds a dynamic proxy for the SDK's OnCompleteListener and forwards the completed Task
	 * object to the callback; the proxy returns null for every call.
	 */
	private static void addCompleteListener(Object task, TaskCallback callback) throws Exception {
		Class<?> listenerClass = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
		Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, (proxy, method, args) -> {
			if (("onComplete").equals(method.getName()) && args != null && args.length == 1) callback.onComplete(args[0]);
			return null;
		});
		task.getClass().getMethod("addOnCompleteListener", listenerClass).invoke(task, listener);
	}
	/**
	 * Matches only by name and parameter count, returning the first public method getMethods
	 * lists; a NoSuchMethodException names the type, method and arity.
	 */
	private static Method findMethod(Class<?> type, String name, int count) throws NoSuchMethodException {
		for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == count) return method;
		throw new NoSuchMethodException(type.getName() + "." + name + "/" + count);
	}
	private static void reportState(Reporter sink, boolean isSignedIn) {
		// Set before the message is built, so signedIn is current even if reporting fails.
		signedIn = isSignedIn;
		try {
			JSONObject message = new JSONObject(); message.put("type", "state"); message.put("available", isSignedIn); sink.report(message.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Throwable ignored) {}
	}
	private static void replyOk(Reporter sink, long id) { try { JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id); sink.report(response.toString().getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) {} }
	/**
	 * The detail field is omitted when null or empty. Like replyOk, this swallows every exception,
	 * so replying never throws into a task callback.
	 */
	private static void replyError(Reporter sink, long id, String error, String detail) {
		try { JSONObject response = new JSONObject(); response.put("type", "reply"); response.put("id", id); response.put("error", error); if (detail != null && !detail.isEmpty()) response.put("detail", detail); sink.report(response.toString().getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) {}
	}
}
