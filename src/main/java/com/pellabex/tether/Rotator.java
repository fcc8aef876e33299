/*
 * Keeps a list of items shared between threads and hands them out round-robin through next(), with
 * add, remove and lookup helpers. The methods that change or index the list lock on the
 * synchronized list itself, so the cursor and the list change together. iterator, forEach and
 * spliterator hand straight off to that list.
 */
package com.pellabex.tether;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

public class Rotator<T> implements Iterable<T> {
    private List<T> items = Collections.synchronizedList(new ArrayList<>());
    /**
     * Position of the item last returned by next(). It starts at 0 and only clear() resets it;
     * remove leaves it as it is.
     */
    private int index;

    public void add(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * Finds the first item equal to the argument by linear search and removes it. Returns that
     * item, or null for a null argument or when nothing matches.
     */
    public T remove(T item) {
        if (item == null) {
            return null;
        }
        synchronized (items) {
            int idx = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(item)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                Logger.info("Rotator: remove " + idx);
                return items.remove(idx);
            }
        }
        return null;
    }

    public T get(int index) {
        synchronized (items) {
            if (index < items.size()) {
                return items.get(index);
            }
            return null;
        }
    }

    /**
     * Advances before reading, so with three items and index 0 the calls return items 1, 2, 0, 1
     * and so on. An index left past the end by a remove wraps to 0 here.
     */
    public T next() {
        synchronized (items) {
            if (items.size() == 0) {
                return null;
            }
            index++;
            if (index >= items.size()) {
                index = 0;
            }
            return items.get(index);
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public void clear() {
        synchronized (items) {
            index = 0;
            items.clear();
        }
    }

    public boolean contains(T t) {
        synchronized (items) {
            return items.contains(t);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        items.forEach(action);
    }

    @Override
    public Spliterator<T> spliterator() {
        return items.spliterator();
    }
}
