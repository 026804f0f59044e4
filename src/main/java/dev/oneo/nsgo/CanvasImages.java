/*
 * Caches values by string key, with at most LIMIT unpinned entries, while the values themselves
 * arrive later through a Requester. acquire creates a pending entry and sends a request tagged
 * with a new generation. complete or unavailable settles that entry only if the key and generation
 * still match, so late or replaced replies are dropped. Entries acquired since the last endPass
 * are protected from eviction. Retired values are passed to dispose once no Lease holds them.
 */
package dev.oneo.nsgo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Reference-counted LRU cache of values that are requested asynchronously by key. */
final class CanvasImages<T> {
	static final int LIMIT = 64;
	/**
	 * Called with cancel false when acquire creates an entry, and with cancel true when a
	 * still-pending entry is retired; the generation identifies which request is meant.
	 */
	interface Requester { void request(String key, int generation, boolean cancel); }
	/**
	 * Holds one reference on an entry so its value is not disposed while in use. A second close
	 * does nothing, because entry is nulled. If the entry was retired while leased, the close that
	 * drops refs to zero disposes the value.
	 */
	final class Lease implements AutoCloseable {
		final T value; private Entry entry;
		Lease(Entry entry) { this.entry = entry; value = entry.value; entry.refs++; }
		@Override public void close() {
			synchronized (CanvasImages.this) {
				if (entry == null) return;
				if (--entry.refs == 0 && entry.retired) dispose.accept(entry.value);
				entry = null;
			}
		}
	}
	private final class Entry {
		final int generation; long used; T value; boolean pending = true, retired; int refs;
		Entry(int generation) { this.generation = generation; }
	}
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(LIMIT, .75f, true);
	private final Map<String, Integer> kept = new HashMap<>();
	private final Requester requester; private final Consumer<T> dispose; private final Consumer<Runnable> later;
	private int generation; private boolean closed, passPosted;
	private long use, pass;
	CanvasImages(Requester requester, Consumer<T> dispose, Consumer<Runnable> later) {
		this.requester = requester; this.dispose = dispose; this.later = later;
	}
	/**
	 * Runs through later after the first acquire of a pass; copying use into pass makes every
	 * entry acquired so far old enough for evict.
	 */
	private synchronized void endPass() { passPosted = false; pass = use; }
	/** Pins a key against eviction until a matching release. */
	synchronized void keep(String key) {
		if (closed || key == null || key.isEmpty()) return;
		kept.merge(key, 1, Integer::sum);
	}
	synchronized void release(String key) {
		if (closed || key == null || key.isEmpty()) return;
		Integer count = kept.get(key); if (count == null) return;
		if (count <= 1) kept.remove(key); else kept.put(key, count - 1);
		evict(0);
	}
	synchronized boolean isKept(String key) { return kept.containsKey(key); }
	private int unkeptSize() {
		int n = 0;
		for (String key : entries.keySet()) if (!kept.containsKey(key)) n++;
		return n;
	}
	/**
	 * Walks entries from least to most recently acquired, skipping pinned and pending ones;
	 * incoming is 1 when an unpinned key is about to be added, e.g. 64 unpinned entries plus one
	 * new key gives 65 > 64, so one is retired.
	 */
	private void evict(int incoming) {
		int total = unkeptSize();
		while (total + incoming > LIMIT) {
			Map.Entry<String, Entry> old = null;
			for (Map.Entry<String, Entry> e : entries.entrySet())
				if (!kept.containsKey(e.getKey()) && !e.getValue().pending) { old = e; break; }
			// Because the map is in access order and used is set on every acquire, the first
			// candidate is the oldest; if even it was acquired after the last pass (used > pass),
			// nothing can go.
			if (old == null || old.getValue().used > pass) return;
			entries.remove(old.getKey()); retire(old.getKey(), old.getValue()); total--;
		}
	}
	synchronized Lease acquire(String key) {
		if (closed) return null;
		use++;
		if (!passPosted) {
			passPosted = true;
			later.accept(this::endPass);
		}
		Entry entry = entries.get(key);
		if (entry == null) {
			// Entries used since the last completed pass are not evicted, so the cache may briefly exceed the limit.
			evict(kept.containsKey(key) ? 0 : 1);
			entry = new Entry(++generation); entries.put(key, entry); requester.request(key, entry.generation, false);
		}
		// Returns null while the value is still pending or was completed as null, so callers must
		// retry on a later acquire; only a non-null value is leased.
		entry.used = use; return entry.value == null ? null : new Lease(entry);
	}
	synchronized boolean wants(String key, int gen) {
		// Scans instead of calling get, because get on this access-ordered map would move the key
		// and distort the eviction order; complete and ready scan for the same reason.
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			Entry entry = e.getValue();
			if (e.getKey().equals(key)) return entry.generation == gen && entry.pending;
		}
		return false;
	}
	synchronized boolean complete(String key, int gen, T value) {
		if (!wants(key, gen)) { if (value != null) dispose.accept(value); return false; }
		for (Map.Entry<String, Entry> e : entries.entrySet()) if (e.getKey().equals(key)) {
			Entry entry = e.getValue(); entry.pending = false; entry.value = value; break;
		}
		return value != null;
	}
	/** Drops a pending entry whose value could not be produced, so a later acquire requests it again. */
	synchronized boolean unavailable(String key, int gen) {
		if (!wants(key, gen)) return false;
		entries.remove(key); return true;
	}
	synchronized void close() {
		if (closed) return; closed = true; clear(); kept.clear();
	}
	synchronized void clear() {
		for (Map.Entry<String, Entry> e : entries.entrySet()) retire(e.getKey(), e.getValue());
		entries.clear();
	}
	synchronized int size() { return entries.size(); }
	synchronized boolean ready(String key) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) if (e.getKey().equals(key)) return e.getValue().value != null;
		return false;
	}
	private void retire(String key, Entry entry) {
		entry.retired = true; if (entry.pending) requester.request(key, entry.generation, true);
		if (entry.value != null && entry.refs == 0) dispose.accept(entry.value);
	}
}
