/*
 * Stand-in for the support library's android.support.v4.util.ArraySet, which
 * com.google.android:support-v4:r7 does not hold. It hands on to the framework's
 * android.util.ArraySet; contains and remove come from AbstractSet through the iterator.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

    @Override
    public boolean add(E value) {
        return set.add(value);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
