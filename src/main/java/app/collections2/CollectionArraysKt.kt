/*
 * Copies a collection's elements into an object array, going by what the iterator yields rather
 * than by the reported size. Both functions start from an array sized by collection.size and fill
 * it one slot at a time. When the iterator outlasts the array, they grow it by about half. When
 * the iterator ends early, they trim the array or mark its end. copyToArray adds the rules for
 * writing into an array the caller supplies.
 */
package app.collections2

/**
 * Zero-length result shared by every call whose collection is empty or yields nothing.
 */
private val EMPTY: Array<Any?> = arrayOfNulls(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                // count is how many elements are stored once this slot is written, so it is also
                // the length a trimmed result needs.
                val count = index + 1
                result[index] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) return result
                    // grow by half, capped just below Int.MAX_VALUE
                    var newSize = (count * 3 + 1) ushr 1
                    // newSize is not above count only when count * 3 + 1 overflows, for example
                    // near Int.MAX_VALUE. The array then jumps to the cap, or OutOfMemoryError is
                    // thrown if it is already that large. A normal case: count 10 gives (31) ushr
                    // 1 = 15.
                    if (newSize <= count) {
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize);
                } else if (!iterator.hasNext()) {
                    // The iterator gave fewer elements than size reported (for example 3 of 5), so
                    // the array is cut to exactly count.
                    result = result.copyOf(count)
                    return result
                }
                index = count;
            }
        }
    }
    // Reached when size is 0, or when size is nonzero but the iterator is already exhausted.
    return EMPTY
}

fun copyToArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    var destination = array ?: throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (destination.size > 0) {
            // For an empty collection the caller's array is returned with slot 0 set to null.
            destination[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> =
                    if (size <= destination.size) {
                        destination
                    } else {
                        // A larger array is made with the same component type, so a String array
                        // argument still yields a String array.
                        java.lang.reflect.Array.newInstance(destination.javaClass.getComponentType(), size) as Array<Any?>
                    }
            var index = 0
            while (true) {
                val count = index + 1
                result[index] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) {
                        // Exactly filled, so result is returned whether it is the caller's array
                        // or a new one.
                        destination = result
                        return destination
                    }
                    // grow by half, capped just below Int.MAX_VALUE
                    var newSize = (count * 3 + 1) ushr 1
                    if (newSize <= count) {
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else {
                    if (!iterator.hasNext()) {
                        // count is below the array length here, so writing null at count stays in
                        // range and marks the end of the copied elements in the caller's array.
                        if (result === destination) {
                            destination[count] = null
                        } else {
                            // A newly allocated array is instead trimmed to count, so its length
                            // equals the number of elements.
                            destination = result.copyOf(count)
                        }
                        return destination
                    }
                }
                index = count
            }
        }
        // Size was nonzero but the iterator gave nothing, so this is handled like an empty
        // collection.
        if (destination.size > 0) {
            destination[0] = null
        }
    }
    return destination
}
