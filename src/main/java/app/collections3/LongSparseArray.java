/*
 * Maps long keys to values through two parallel arrays kept sorted by key, so a lookup is a binary
 * search over the first size slots. Removing an entry only swaps its value for DELETED and sets
 * garbage. The index-based readers and size() call compact() first, so the positions they take or
 * return refer only to live entries. put() appends directly when the key is larger than the last
 * one. Otherwise it defers to insert(), which may reuse a deleted slot, compact, grow or shift the
 * arrays.
 */
package app.collections3;

public class LongSparseArray<E> implements Cloneable {

    // Marks a removed slot until the arrays are compacted.
    private static final Object DELETED = new Object();

    /**
     * True while at least one slot below size holds DELETED; only compact() and clear() reset it.
     */
    private boolean garbage = false;

    private long[] keys;
    private Object[] values;
    /**
     * Number of used slots, counting slots marked DELETED until compact() runs; slots from size
     * upward are unused.
     */
    private int size;

    public LongSparseArray() {
        this(10);
    }

    public LongSparseArray(int initialCapacity) {
        // A zero capacity shares the empty arrays instead of allocating, and the first put or
        // insert then grows them.
        if (initialCapacity == 0) {
            keys = ToggleItemView.EMPTY_LONGS;
            values = ToggleItemView.EMPTY_OBJECTS;
        } else {
            initialCapacity = ToggleItemView.idealLongArraySize(initialCapacity);
            keys = new long[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    // Moves the live entries together and drops the deleted slots.
    private void compact() {
        int n = size;
        long[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;
        // o trails i as the next write position, so values [a, DELETED, b] become [a, b] with b
        // moved from slot 2 to slot 1 and size set to 2.
        for (int i = 0; i < n; i++) {
            Object item = values[i];
            if (item != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = item;
                    // Clears the vacated slot so the moved value is not referenced twice.
                    values[i] = null;
                }
                o++;
            }
        }
        garbage = false;
        size = o;
    }

    public void put(long key, E value) {
        int n = size;
        // A key not above the current last key must go through insert() to keep keys sorted; a
        // larger key can simply be appended.
        if ((n != 0) && (key <= keys[n - 1])) {
            insert(key, value);
            return;
        }
        // When the arrays are full, compacting first may free a slot and avoid allocating new
        // arrays.
        if (garbage && (n >= keys.length)) {
            compact();
        }
        int o = size;
        if (o >= keys.length) {
            int newn = ToggleItemView.idealLongArraySize(o + 1);
            long[] newKeys = new long[newn];
            Object[] newValues = new Object[newn];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            System.arraycopy(values, 0, newValues, 0, values.length);
            keys = newKeys;
            values = newValues;
        }
        // The new key lands at index o, after every existing key, so the order holds.
        keys[o] = key;
        values[o] = value;
        size = o + 1;
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;
        // Nulls the values so they can be collected; keys stay in place because size hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        garbage = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LongSparseArray<E> clone() {
        LongSparseArray<E> clone = null;
        try {
            clone = (LongSparseArray<E>) super.clone();
            // Copies both arrays so later changes to the clone's slots do not touch this instance,
            // though the stored values themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public E get(long key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(long key, E defaultValue) {
        int i = ToggleItemView.binarySearchLongs(keys, size, key);
        // No compaction here: a deleted slot keeps its key, so the search still lands correctly,
        // and a hit on DELETED counts as absent.
        return (i >= 0) && (values[i] != DELETED) ? (E) values[i] : defaultValue;
    }

    public int indexOfKey(long key) {
        if (garbage) {
            compact();
        }
        return ToggleItemView.binarySearchLongs(keys, size, key);
    }

    public long keyAt(int index) {
        if (garbage) {
            compact();
        }
        return keys[index];
    }

    public void insert(long key, E value) {
        int i = ToggleItemView.binarySearchLongs(keys, size, key);
        // An existing key only gets its value replaced, even when that slot was marked DELETED.
        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is complemented to give the index where the key belongs.
            i = ~i;
            // If the slot where the key belongs holds DELETED, it is reused in place, with no
            // shifting and no change to size.
            if ((i < size) && (values[i] == DELETED)) {
                keys[i] = key;
                values[i] = value;
            } else {
                if (garbage && (size >= keys.length)) {
                    compact();
                    // Compaction moves entries, so the insertion index must be searched again.
                    i = ~ToggleItemView.binarySearchLongs(keys, size, key);
                }
                if (size >= keys.length) {
                    int n = ToggleItemView.idealLongArraySize(size + 1);
                    long[] newKeys = new long[n];
                    Object[] newValues = new Object[n];
                    System.arraycopy(keys, 0, newKeys, 0, keys.length);
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    keys = newKeys;
                    values = newValues;
                }
                // Shifts the entries from i onward one slot right to open a gap at i.
                if (size - i != 0) {
                    System.arraycopy(keys, i, keys, i + 1, size - i);
                    System.arraycopy(values, i, values, i + 1, size - i);
                }
                keys[i] = key;
                values[i] = value;
                size++;
            }
        }
    }

    public void remove(long key) {
        int i = ToggleItemView.binarySearchLongs(keys, size, key);
        // Only marks the slot; the arrays shrink at the next compaction.
        if ((i >= 0) && (values[i] != DELETED)) {
            values[i] = DELETED;
            garbage = true;
        }
    }

    public void removeAt(int index) {
        // Treats index as a raw slot position and does not compact first.
        if (values[index] != DELETED) {
            values[index] = DELETED;
            garbage = true;
        }
    }

    public void setValueAt(int index, E value) {
        // Compacting first makes index refer to the same entry that keyAt and valueAt report.
        if (garbage) {
            compact();
        }
        values[index] = value;
    }

    public int size() {
        if (garbage) {
            compact();
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (garbage) {
            compact();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        // size() compacts, so the loop below reads only live entries by position.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // A value that is this array prints as a placeholder instead of recursing into
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
