package galralio;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base for containers that can be viewed as a map. Subclasses provide indexed
 * access to key (column 0) and value (column 1) cells; this class builds the
 * entry set, key set and values views on top of it.
 * 
 */
abstract class AbstractMapContainer<K, V> {

    /**
     * @return the number of mappings in this container.
     */
    protected abstract int colGetSize();

    /**
     * @param key
     *            the key to look for.
     * @return the index of the key, or a negative number if it is not mapped.
     */
    protected abstract int indexOfKey(Object key);

    /**
     * @param key
     *            the value to look for.
     * @return the index of the value, or a negative number if it is absent.
     */
    protected abstract int indexOfValue(Object key);

    /**
     * Get a cell of the given row.
     * 
     * @param index
     *            the internal row index for a mapping.
     * @param column
     *            0: key, 1: value.
     * @return the cell content.
     */
    protected abstract Object getCell(int index, int column);

    /**
     * Set the value of the given row.
     * 
     * @param index
     *            the internal row index for a mapping.
     * @param newValue
     *            the new value.
     * @return the previous value.
     */
    protected abstract V setCell(int index, V newValue);

    /**
     * Remove the mapping at the given row.
     * 
     * @param index
     *            the internal row index for a mapping.
     */
    protected abstract void removeAt(int index);

    /**
     * Add a mapping; used by the entry set's addAll.
     * 
     * @param key
     *            a possible new key
     * @param value
     *            the corresponding value.
     */
    protected abstract void put(K key, V value);

    /**
     * Remove all mappings.
     */
    protected abstract void colClear();

    /**
     * @return The map backing the key set view.
     */
    protected abstract Map<K, V> toMap();

    /**
     * @return true if the map contains every element of the collection as a
     *         key, otherwise false.
     */
    static public <K, V> boolean containsAllKeys(Map<K, V> map,
            Collection<?> col) {
        // An empty collection returns true.
        for (Object o : col) {
            if (!map.containsKey(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove from the map every key contained in the collection.
     * 
     * @return true if anything was removed, else false.
     */
    static public <K, V> boolean removeAllKeys(Map<K, V> map,
            Collection<?> col) {
        // The result comes from the size change, so keys that are absent or repeated in col have
        // no effect.
        int before = map.size();
        for (Object o : col) {
            map.remove(o);
        }
        return before != map.size();
    }

    /**
     * Remove from the map every key that is not in the collection.
     * 
     * @return true if anything was removed, else false.
     */
    static public <K, V> boolean retainAllKeys(Map<K, V> map,
            Collection<?> col) {
        int before = map.size();

        // Removal goes through the key set iterator, so the map is not changed behind the loop.
        for (Iterator<K> iter = map.keySet().iterator(); iter.hasNext();) {
            K o = iter.next();
            if (!col.contains(o)) {
                iter.remove();
            }
        }
        return before != map.size();
    }

    /**
     * @return the entries of the selected column.
     */
    public Object[] toObjectArray(int column) {
        final int size = colGetSize();
        Object[] out = new Object[size];
        for (int index = 0; index < size; index++) {
            out[index] = getCell(index, column);
        }
        return out;
    }

    /**
     * Copy the entries of the selected column into the given array, or into a
     * new array of the same component type if it is too small.
     * 
     * @param a
     *            the array to reuse
     * @return the filled array.
     */
    public <T> T[] toTypedArray(T[] a, int column) {
        // Follows the Collection.toArray(T[]) rule: a large enough array is reused and gets a null
        // right after the last element. Example: size 3 into length 5 sets out[3] to null and
        // leaves out[4] untouched.
        final int size = colGetSize();
        @SuppressWarnings("unchecked")
        T[] out = (size > a.length)
                ? (T[]) Array
                        .newInstance(a.getClass().getComponentType(), size) : a;
        for (int i = 0; i < size; i++) {
            @SuppressWarnings("unchecked")
            T element = (T) getCell(i, column);
            out[i] = element;
        }
        if (out.length > size) {
            out[size] = null;
        }
        return out;
    }

    /**
     * @param thisSet
     *            this set instance.
     * @param thatObj
     *            an object that might be a set.
     * @return true if thatObj is a set of the same size and thisSet contains
     *         all of its elements.
     */
    static public <T> boolean setEquals(Set<T> thisSet, Object thatObj) {
        // Equal sizes plus containsAll give set equality. A NullPointerException or
        // ClassCastException from containsAll counts as not equal.
        if (thisSet == thatObj) {
            return true;
        }

        try {
            if (thatObj instanceof Set) {

                @SuppressWarnings("unchecked")
                Set<T> thatSet = (Set<T>) thatObj;

                return thisSet.size() == thatSet.size()
                        && thisSet.containsAll(thatSet);
            }
        } catch (NullPointerException x) {
            // fall through
        } catch (ClassCastException x) {
            // fall through
        }
        return false;
    }

    /**
     * @return the entry set view of this container.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        // Each view is created once and cached. Every view reads and writes straight through to
        // this container.
        if (entrySetView == null) {
            entrySetView = new EntrySetView();
        }
        return entrySetView;
    }

    AbstractMapContainer<K, V>.EntrySetView entrySetView;

    final class EntrySetView implements Set<Map.Entry<K, V>> {

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object o) {
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                // An entry matches only when its key is present and the stored value equals its
                // value. A missing key is always false.
                int index = indexOfKey(e.getKey());
                if (index >= 0) {
                    Object value = e.getValue();
                    return EqualityHelper.equal(getCell(index, 1), value);
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Sums key hash XOR value hash per row, matching the Set and Map.Entry hash rules. Row
            // order does not matter because addition commutes.
            int hash = 0;
            for (int index = colGetSize() - 1; index >= 0; index--) {
                Object key = getCell(index, 0);
                Object value = getCell(index, 1);
                hash += (key == null ? 0 : key.hashCode())
                        ^ (value == null ? 0 : value.hashCode());
            }
            return hash;
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public Object[] toArray() {
            // Not supported: the entry iterator hands out one shared object, which changes as it
            // advances.
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(Map.Entry<K, V> e) {
            return addEntry(e);
        }

        /**
         * Not supported.
         * 
         * @param e
         *            the entry to add.
         */
        public boolean addEntry(Map.Entry<K, V> e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends java.util.Map.Entry<K, V>> c) {
            // The result comes from the size change. Replacing the value of an existing key still
            // returns false.
            int before = colGetSize();
            for (Map.Entry<K, V> e : c) {
                put(e.getKey(), e.getValue());
            }
            return before != colGetSize();
        }

        @Override
        public boolean containsAll(Collection<?> col) {
            for (Object o : col) {
                if (!contains(o)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return colGetSize() == 0;
        }

        @Override
        public boolean remove(Object arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<java.util.Map.Entry<K, V>> iterator() {
            // Each next() returns this same iterator object, so an entry stays valid only until
            // the next advance.
            return new EntryIterator();
        }

        @Override
        public boolean equals(Object that) {
            return setEquals(this, that);
        }

    }

    /**
     * @return the key set view of this container.
     */
    public Set<K> keySet() {
        if (keySetView == null) {
            keySetView = new KeySetView();
        }
        return keySetView;
    }

    AbstractMapContainer<K, V>.KeySetView keySetView;

    final class KeySetView implements Set<K> {

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object o) {
            return indexOfKey(o) >= 0;
        }

        @Override
        public int hashCode() {
            int h = 0;
            for (int index = colGetSize() - 1; index >= 0; index--) {
                Object o = getCell(index, 0);
                h += o == null ? 0 : o.hashCode();
            }
            return h;
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public Object[] toArray() {
            return toObjectArray(0);
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return toTypedArray(a, 0);
        }

        @Override
        public boolean add(K arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            // Bulk changes reach the container only through the map returned by toMap().
            return containsAllKeys(toMap(), c);
        }

        @Override
        public boolean isEmpty() {
            return colGetSize() == 0;
        }

        @Override
        public boolean remove(Object arg0) {
            int index = indexOfKey(arg0);
            if (index >= 0) {
                // Removing a row shifts later rows down by one. The iterators below depend on
                // that.
                removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return removeAllKeys(toMap(), c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return retainAllKeys(toMap(), c);
        }

        @Override
        public Iterator<K> iterator() {
            return new ColumnIterator<K>(0);
        }

        @Override
        public boolean equals(Object that) {
            return setEquals(this, that);
        }
    }

    /**
     * @return the values view of this container.
     */
    public Collection<V> values() {
        if (valuesView == null) {
            valuesView = new ValuesView();
        }
        return valuesView;
    }

    AbstractMapContainer<K, V>.ValuesView valuesView;

    final class ValuesView implements Collection<V> {

        @Override
        public boolean contains(Object o) {
            return indexOfValue(o) >= 0;
        }

        @Override
        public int size() {
            return colGetSize();
        }

        @Override
        public Object[] toArray() {
            return toObjectArray(1);
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return toTypedArray(a, 1);
        }

        @Override
        public boolean add(V arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends V> arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            for (Object o : c) {
                if (!contains(o)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            return colGetSize() == 0;
        }

        @Override
        public boolean remove(Object arg0) {
            // removes one such value if it exists
            int index = indexOfValue(arg0);
            if (index >= 0) {
                removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            int size = colGetSize();
            boolean updated = false;
            // removes every row whose value is in the collection
            for (int i = 0; i < size; i++) {
                if (c.contains(getCell(i, 1))) {
                    removeAt(i--);
                    --size;
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            int size = colGetSize();
            boolean updated = false;
            // removes every row whose value is not in the collection
            for (int i = 0; i < size; i++) {
                // Same re-check as removeAll, with the test inverted.
                if (!c.contains(getCell(i, 1))) {
                    removeAt(i--);
                    --size;
                    updated = true;
                }
            }
            return updated;
        }

        public Iterator<V> iterator() {
            return new ColumnIterator<V>(1);
        }
    }

    /**
     * Iterates over one column of the container; remove() removes the
     * current row from the container.
     */
    final class ColumnIterator<T> implements Iterator<T> {

        final int column;
        int cursor;
        int limit;
        boolean canRemove = false;

        ColumnIterator(int column) {
            this.column = column;
            // The limit is fixed at creation. Only removals made through this iterator adjust it.
            this.limit = colGetSize();
        }

        @Override
        public boolean hasNext() {
            return cursor < limit;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            T next = (T) getCell(cursor, column);
            ++cursor;
            canRemove = true;
            return next;
        }

        @Override
        public void remove() {
            // remove() is allowed once per next().
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // Stepping back makes the row that slid into the removed slot come next.
            --cursor;
            --limit;
            canRemove = false;
            AbstractMapContainer.this.removeAt(cursor);
        }
    }

    /**
     * Iterator over the entries that is itself the current entry.
     */
    final class EntryIterator
            implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V> {

        int lastIndex;
        int currentIndex;
        boolean hasCurrent = false;

        EntryIterator() {
            // Starts before the first row. With size 0, lastIndex is -1 and hasNext() is false at
            // once.
            this.lastIndex = colGetSize() - 1;
            this.currentIndex = -1;
        }

        @Override
        public boolean hasNext() {
            return currentIndex < lastIndex;
        }

        @Override
        public Map.Entry<K, V> next() {
            return advance();
        }

        public Map.Entry<K, V> advance() {
            ++currentIndex;
            hasCurrent = true;
            return this;
        }

        @Override
        public void remove() {
            // remove() is allowed once per next().
            if (!hasCurrent) {
                throw new IllegalStateException();
            }
            // Stepping back lets the next advance land on the row that shifted down.
            AbstractMapContainer.this.removeAt(currentIndex);
            --currentIndex;
            --lastIndex;
            hasCurrent = false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public K getKey() {
            // Entry accessors work only between next() and remove(). Outside that window they
            // throw.
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining"
                                + " Map.Entry objects");
            }
            return (K) getCell(currentIndex, 0);
        }

        @SuppressWarnings("unchecked")
        @Override
        public V getValue() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining"
                                + " Map.Entry objects");
            }
            return (V) getCell(currentIndex, 1);
        }

        @Override
        public V setValue(V value) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining"
                                + " Map.Entry objects");
            }
            V existingValue = setCell(currentIndex, value);
            return existingValue;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final boolean equals(Object o) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining"
                                + " Map.Entry objects");
            }
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<K, V> that = (Map.Entry<K, V>) o;
            // Compares against the current row, so the result changes as the iterator advances.
            if (!EqualityHelper.equal(that.getKey(), getCell(currentIndex, 0))
                    || !EqualityHelper.equal(that.getValue(), getCell(currentIndex, 1))) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining"
                                + " Map.Entry objects");
            }

            Object key = getCell(currentIndex, 0);
            Object value = getCell(currentIndex, 1);
            // Same formula as Map.Entry.hashCode, so it agrees with other entry implementations.
            return (key == null ? 0 : key.hashCode())
                    ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public final String toString() {
            // Throws the same IllegalStateException as getKey() before next() or after remove().
            return getKey() + "=" + getValue();
        }
    }
}
