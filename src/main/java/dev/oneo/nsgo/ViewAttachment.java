/*
 * Counts attaches and detaches, and each one raises the generation. The first attach is usable at
 * once; every later attach waits until reset receives its generation. A token is given only while
 * attached and not waiting, and -1 means there is none.
 */
package dev.oneo.nsgo;

/**
 * Tracks attach and detach generations. Tokens scoped to a generation keep
 * acknowledgements from an old attach from reopening a view after it has
 * detached or been reattached.
 */
final class ViewAttachment {
	private long generation;
	private boolean attached;
	private boolean waiting;
	private boolean used;

	synchronized long attach() {
		attached = true;
		waiting = used;
		used = true;
		return ++generation;
	}

	synchronized void detach() {
		attached = false;
		waiting = true;
		++generation;
	}

	synchronized boolean waiting() {
		return waiting;
	}

	synchronized long token() {
		return attached && !waiting ? generation : -1L;
	}

	synchronized boolean permits(long token) {
		return attached && !waiting && token == generation;
	}

	/** Consumes only the attach it was requested for, never older or future ones. */
	synchronized boolean reset(long token) {
		if (!attached || !waiting || token != generation) return false;
		waiting = false;
		return true;
	}
}
