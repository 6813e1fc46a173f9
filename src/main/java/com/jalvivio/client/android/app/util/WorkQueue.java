package com.jalvivio.client.android.app.util;

import java.util.LinkedList;

/**
 * First-in, first-out queue of work that a screen runs one item at a time. Used from the UI
 * thread only, so it is not synchronized.
 */
public class WorkQueue<T> {

	private final LinkedList<T> mItems = new LinkedList<T>();

	public void add(T item) {
		mItems.addLast(item);
	}

	/**
	 * Removes and returns the oldest item, or null when the queue is empty.
	 */
	public T poll() {
		return mItems.pollFirst();
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}
}
