/*
 * Maps int keys to values through two parallel arrays kept sorted by key, and finds each key with
 * a binary search over the first size slots. removeAt only swaps a value for DELETED and sets
 * garbage, while size(), keyAt, valueAt, indexOfKey and indexOfValue call compact() first so
 * positions match live entries. put() appends when the key exceeds the last one and otherwise
 * calls insert(). insert() may reuse a deleted slot, compact, grow or shift the arrays.
 */
package app.collections3;

public class SparseArray2<E> implements Cloneable {

    // Marks a removed slot until the arrays are compacted.
    private static final Object DELETED = new Object();

    /**
     * Set by removeAt and cleared only by compact() and clear().
     */
    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    /**
     * Number of used slots, including those marked DELETED until compaction.
     */
    private int size;

    public SparseArray2() {
        this(10);
    }

    public SparseArray2(int initialCapacity) {
        // Zero capacity shares the empty arrays, and the first insertion then allocates.
        if (initialCapacity == 0) {
            keys = ToggleItemView.EMPTY_INTS;
            values = ToggleItemView.EMPTY_OBJECTS;
        } else {
            initialCapacity = ToggleItemView.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    // Moves the live entries together and drops the deleted slots.
    private void compact() {
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;
        // Live entries slide down to position o, so keys [1, 4, 9] with 4 deleted become [1, 9]
        // with size 2.
        for (int i = 0; i < n; i++) {
            Object item = values[i];
            if (item != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = item;
                    // Clears the old slot so the moved value is held only once.
                    values[i] = null;
                }
                o++;
            }
        }
        garbage = false;
        size = o;
    }

    public void put(int key, E value) {
        int n = size;
        // Keys at or below the last key need insert() to keep order, and larger keys are appended.
        if ((n != 0) && (key <= keys[n - 1])) {
            insert(key, value);
            return;
        }
        // Compacting a full array may free room without allocating.
        if (garbage && (n >= keys.length)) {
            compact();
        }
        int o = size;
        if (o >= keys.length) {
            int newn = ToggleItemView.idealIntArraySize(o + 1);
            int[] newKeys = new int[newn];
            Object[] newValues = new Object[newn];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            System.arraycopy(values, 0, newValues, 0, values.length);
            keys = newKeys;
            values = newValues;
        }
        keys[o] = key;
        values[o] = value;
        size = o + 1;
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;
        // Keys are left as they are because size now hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        garbage = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SparseArray2<E> clone() {
        SparseArray2<E> clone = null;
        try {
            clone = (SparseArray2<E>) super.clone();
            // Separate arrays let the clone change independently, while the values inside them are
            // shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(int key, E defaultValue) {
        int i = ToggleItemView.binarySearchInts(keys, size, key);
        // Deleted slots keep their keys, so searching without compaction still works, and a
        // DELETED hit returns defaultValue.
        return (i >= 0) && (values[i] != DELETED) ? (E) values[i] : defaultValue;
    }

    public int indexOfKey(int key) {
        if (garbage) {
            compact();
        }
        return ToggleItemView.binarySearchInts(keys, size, key);
    }

    public int indexOfValue(E value) {
        if (garbage) {
            compact();
        }
        for (int i = 0; i < size; i++) {
            // Compares by reference, not equals(), scanning linearly and returning the first
            // matching index or -1.
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (garbage) {
            compact();
        }
        return keys[index];
    }

    public void insert(int key, E value) {
        int i = ToggleItemView.binarySearchInts(keys, size, key);
        // A found key just has its value overwritten, which also revives a slot marked DELETED.
        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;
            // Reusing a deleted slot at the insertion point keeps keys sorted without moving
            // anything.
            if ((i < size) && (values[i] == DELETED)) {
                keys[i] = key;
                values[i] = value;
            } else {
                if (garbage && (size >= keys.length)) {
                    compact();
                    // Compaction shifts entries, so the insertion point is found again.
                    i = ~ToggleItemView.binarySearchInts(keys, size, key);
                }
                if (size >= keys.length) {
                    int n = ToggleItemView.idealIntArraySize(size + 1);
                    int[] newKeys = new int[n];
                    Object[] newValues = new Object[n];
                    System.arraycopy(keys, 0, newKeys, 0, keys.length);
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    keys = newKeys;
                    values = newValues;
                }
                // Moves entries from i onward one place right to free slot i.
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

    public void removeAt(int index) {
        // Uses index as a raw slot without compacting first.
        if (values[index] != DELETED) {
            values[index] = DELETED;
            garbage = true;
        }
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
        // size() compacts, so the positional reads below see only live entries.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // Prints a placeholder when the array holds itself, so toString does not recurse.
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
