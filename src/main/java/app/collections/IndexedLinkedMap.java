package app.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap index makes key lookups constant time instead of a list scan; the list still keeps
 * insertion order.
 */
public class IndexedLinkedMap<K, V> extends LinkedEntryMap<K, V> {

	private HashMap<K, Node2<K, V>> index;

	public IndexedLinkedMap() {
		super();
		index = new HashMap<>();
	}

	@Override
	public V put(K key, V value) {

		Node2<K, V> current = findNode(key);

		if (current != null) {
			return current.value;
		} else {
			Node2<K, V> newNode = addNode(key, value);
			index.put(key, newNode);

			return null;
		}
	}

	@Override
	public V remove(K key) {

		// super.remove finds the node through findNode, which reads the index, so the key must
		// leave the index only after this call.
		V value = super.remove(key);
		index.remove(key);
		return value;
	}

	/**
	 * Returns the entry that precedes the one stored for the key,
	 * or null if there is none or the key is absent.
	 */
	public Map.Entry<K, V> getEntry(K key) {
		if (contains(key)) {
			return index.get(key).prev;
		} else {
			return null;
		}
	}

	public boolean contains(K key) {
		return index.containsKey(key);
	}

	@Override
	protected Node2<K, V> findNode(K key) {
		return index.get(key);
	}
}
