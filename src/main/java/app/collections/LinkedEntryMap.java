/*
 * Keeps key-value entries in insertion order in a doubly linked list of Node2 nodes, and addNode
 * and remove keep head, tail and count up to date. put never replaces a value: for a key that is
 * already present it returns the old value and changes nothing. Each iterator is registered as a
 * removal listener in a WeakHashMap, and remove notifies every listener before unlinking, so live
 * iterators can step off the removed node. findNode scans linearly from head and can be
 * overridden.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class LinkedEntryMap<K, V> implements Iterable<Entry<K, V>> {

	Node2<K, V> head;

	private Node2<K, V> tail;

	/**
	 * Weak keys let an iterator that is no longer referenced drop out of this set without being
	 * unregistered.
	 */
	private WeakHashMap<NodeRemovalListener<K, V>, Boolean> listeners;

	private int count;

	public Iterator<Entry<K, V>> reverseIterator() {

		// Runs from tail back to head.
		ReverseIterator<K, V> ret = new ReverseIterator<K, V>(tail, head);
		listeners.put(ret, false);
		return ret;
	}

	public LinkedEntryMap() {
		listeners = new WeakHashMap<>();
		count = 0;
	}

	static class Node2<K, V> implements Map.Entry<K, V> {

		final K key;

		final V value;

		Node2<K, V> next, prev;

		Node2(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {

			if (o == this) {
				return true;
			}

			if (!(o instanceof Node2)) {
				return false;
			} else {
				Node2<K, V> that = (Node2<K, V>) o;
				// Both key and value must be non-null, or equals and hashCode throw
				// NullPointerException.
				return this.key.equals(that.key) && this.value.equals(that.value);
			}
		}

		@Override
		public K getKey() {

			return key;
		}

		@Override
		public V getValue() {

			return value;
		}

		@Override
		public int hashCode() {

			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public V setValue(V o) {

			// Entries are immutable; a new value needs remove followed by put.
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		@Override
		public String toString() {

			return key + "=" + value;
		}
	}

	interface NodeRemovalListener<K, V> {

		void onNodeRemoved(Node2<K, V> node);
	}

	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}

		if (!(o instanceof LinkedEntryMap)) {
			return false;
		}
		LinkedEntryMap<?, ?> that = (LinkedEntryMap<?, ?>) o;
		// Entries are compared pairwise in iteration order, so the same entries in a different
		// order make the maps unequal.
		if (this.size() != that.size()) {
			return false;
		}

		Iterator<Entry<K, V>> thisIterator = iterator();
		Iterator<?> thatIterator = that.iterator();

		while (thisIterator.hasNext() && thatIterator.hasNext()) {
			Entry<K, V> first = thisIterator.next();
			Object second = thatIterator.next();
			if (first == null && second != null || first != null && !first.equals(second)) {
				return false;
			}
		}

		return !(thisIterator.hasNext() || thatIterator.hasNext());
	}

	protected Node2<K, V> findNode(K key) {
		Node2<K, V> current = head;
		while (current != null && !current.key.equals(key)) {
			current = current.next;
		}

		return current;
	}

	public RemovableIterator removableIterator() {
		RemovableIterator ret = new RemovableIterator();
		listeners.put(ret, false);
		return ret;
	}

	@Override
	public int hashCode() {
		// Summing the entry hashes ignores order, so maps that are equal always get equal hashes.
		int result = 0;
		for (Map.Entry<K, V> kvEntry : this) {
			result += kvEntry.hashCode();
		}

		return result;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {

		ForwardIterator<K, V> ret = new ForwardIterator<K, V>(head, tail);
		listeners.put(ret, false);
		return ret;
	}

	/**
	 * Appends at the tail without a duplicate check; put calls findNode first to keep keys unique.
	 */
	protected Node2<K, V> addNode(K key, V value) {
		Node2<K, V> newNode = new Node2<K, V>(key, value);
		count++;
		Node2<K, V> currentTail = tail;
		if (currentTail == null) {
			head = tail = newNode;
			return newNode;
		} else {
			currentTail.next = newNode;
			newNode.prev = currentTail;
			tail = newNode;
			return newNode;
		}
	}

	public V put(K key, V value) {

		Node2<K, V> current = findNode(key);

		if (current != null) {
			return current.value;
		} else {
			addNode(key, value);
			return null;
		}
	}

	public V remove(K key) {

		Node2<K, V> node = findNode(key);
		if (node == null) {
			return null;
		}
		count--;

		// Notify every registered iterator so it can move off the removed node.

		if (!listeners.isEmpty()) {
			// Listeners run while the node is still linked, so they can still follow its prev and
			// next.
			for (NodeRemovalListener<K, V> listener : listeners.keySet())
				listener.onNodeRemoved(node);
		}

		// Unlinking of the node.

		Node2<K, V> prev = node.prev;

		if (prev != null) {
			prev.next = node.next;
		} else {
			head = node.next;
		}

		Node2<K, V> next = node.next;
		if (next != null) {
			next.prev = prev;
		} else {
			tail = prev;
		}

		// Clear the removed node's own links.

		node.next = null;
		node.prev = null;

		return node.value;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (Iterator<Entry<K, V>> iterator = iterator(); iterator.hasNext(); ) {
			Entry<K, V> entry = iterator.next();
			builder.append(entry.toString());
			if (iterator.hasNext()) {
				builder.append(", ");
			}
		}

		builder.append("]");
		return builder.toString();
	}

	public Entry<K, V> first() {
		return head;
	}

	public Entry<K, V> last() {
		return tail;
	}

	public int size() {
		return count;
	}

	private abstract static class BaseIterator<K, V> implements Iterator<Entry<K, V>>, LinkedEntryMap.NodeRemovalListener<K, V> {

		/**
		 * cursor is the node the next call to next() returns, and null means the iteration is
		 * finished; end is the last node to visit.
		 */
		Node2<K, V> cursor;

		// Last node the iteration reaches.

		Node2<K, V> end;

		abstract Node2<K, V> stepEnd(Node2<K, V> previousEnd);

		abstract Node2<K, V> stepCursor(Node2<K, V> current);

		BaseIterator(Node2<K, V> cursor, Node2<K, V> end) {
			this.end = end;
			this.cursor = cursor;
		}

		private Node2<K, V> computeNext() {
			Node2<K, V> current = cursor;

			// For a forward iteration over A,B, cursor A gives B, and cursor B equals end and
			// gives null.
			if (current != end && end != null) {
				return stepCursor(current);
			}

			return null;
		}

		@Override
		public void onNodeRemoved(Node2<K, V> removed) {

			// When the only node left to visit is removed, the iteration ends.
			if (end == removed && removed == cursor) {
				cursor = end = null;
			}

			if (end == removed) {
				// If end is removed, end moves one step back toward the cursor, which is prev for
				// forward iteration.
				end = stepEnd(end);
			}

			if (cursor == removed) {
				// If cursor is removed, it advances past that node; in A,B,C, removing B while
				// cursor is B moves cursor to C.
				cursor = computeNext();
			}
		}

		@Override
		public java.util.Map.Entry<K, V> next() {
			Node2<K, V> ret = cursor;
			cursor = computeNext();
			return ret;
		}

		@Override
		public boolean hasNext() {
			return cursor != null;
		}
	}

	static class ForwardIterator<K, V> extends BaseIterator<K, V> {

		ForwardIterator(Node2<K, V> cursor, Node2<K, V> end) {
			super(cursor, end);
		}

		Node2<K, V> stepEnd(Node2<K, V> previous) {
			return previous.prev;
		}

		Node2<K, V> stepCursor(Node2<K, V> current) {
			return current.next;
		}
	}

	private static class ReverseIterator<K, V> extends BaseIterator<K, V> {

		ReverseIterator(Node2<K, V> cursor, Node2<K, V> end) {
			super(cursor, end);
		}

		Node2<K, V> stepEnd(Node2<K, V> previous) {
			return previous.next;
		}

		@Override
		Node2<K, V> stepCursor(Node2<K, V> current) {
			return current.prev;
		}
	}

	private class RemovableIterator implements Iterator<Entry<K, V>>, LinkedEntryMap.NodeRemovalListener<K, V> {

		/**
		 * current is the node last returned, and atStart means the next call to next() starts
		 * again from head.
		 */
		private Node2<K, V> current;
		private boolean atStart = true;

		@Override
		public void onNodeRemoved(Node2<K, V> removedNode) {

			// Deletion of the current node goes
			// to the previous current node.

			if (removedNode == current) {
				// Because removal notifies before unlinking, prev is still valid. In A,B,C,
				// removing B sets current to A, so next() returns C; removing head makes next()
				// start again from head.
				current = current.prev;
				atStart = current == null;
			}
		}

		@Override
		public Map.Entry<K, V> next() {
			if (atStart) {
				atStart = false;
				current = head;
			} else {
				current = current != null ? current.next : null;
			}

			return current;
		}

		@Override
		public boolean hasNext() {
			if (atStart) {
				return head != null;
			} else {
				return current != null && current.next != null;
			}
		}
	}
}
