/*
 * Stores elements in a fixed Object array and maps a logical index to slot (mHead + index) %
 * capacity. Removing index 0 only advances mHead, while other inserts and removals shift the
 * elements after the index. AbstractList builds iteration and the remaining List methods on size,
 * get, set, add and remove, and the modCount updates let its iterators fail fast.
 */
package com.lorvevel.liblinker.common;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A list of fixed capacity kept in a ring buffer, so removing the front is O(1). Adding to a full
 * list throws IllegalStateException.
 */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {
    private final Object[] mBuf;
    private int mHead = 0;
    private int mSize = 0;

    public CircularArrayList(int capacity) {
        // A capacity of 0 makes every add throw IllegalStateException; a negative one throws
        // NegativeArraySizeException.
        mBuf = new Object[capacity];
    }

    @Override
    public int size() {
        return mSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        checkIndex(index);
        return (E) mBuf[(mHead + index) % mBuf.length];
    }

    @Override
    public E set(int index, E element) {
        E old = get(index);
        mBuf[(mHead + index) % mBuf.length] = element;
        return old;
    }

    @Override
    public void add(int index, E element) {
        if (index < 0 || index > mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
        if (mSize == mBuf.length) {
            throw new IllegalStateException("list is full: " + mBuf.length);
        }
        // Shifts from the back so no element is overwritten before it moves; e.g. capacity 4,
        // mHead 3, size 2, add at 0 copies slot 0 to 1, then slot 3 to 0, and the new element goes
        // in slot 3.
        for (int i = mSize; i > index; i--) {
            mBuf[(mHead + i) % mBuf.length] = mBuf[(mHead + i - 1) % mBuf.length];
        }
        mBuf[(mHead + index) % mBuf.length] = element;
        mSize++;
        modCount++;
    }

    @Override
    public E remove(int index) {
        E old = get(index);
        if (index == 0) {
            // Nulls the vacated slot so the buffer keeps no reference to a removed element.
            mBuf[mHead] = null;
            mHead = (mHead + 1) % mBuf.length;
        } else {
            for (int i = index; i < mSize - 1; i++) {
                mBuf[(mHead + i) % mBuf.length] = mBuf[(mHead + i + 1) % mBuf.length];
            }
            mBuf[(mHead + mSize - 1) % mBuf.length] = null;
        }
        mSize--;
        modCount++;
        return old;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(mBuf, null);
        mHead = 0;
        mSize = 0;
        modCount++;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
    }
}
