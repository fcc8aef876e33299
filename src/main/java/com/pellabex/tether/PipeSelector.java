package com.pellabex.tether;

import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selects among the keys of the native channels (UnixSocketChannel, UsbChannel), which poll their
 * readiness themselves, and the keys of the real selector delegate (the TCP usbmux channel on
 * Windows). Keys may be added and removed from any thread.
 */
public class PipeSelector extends AbstractSelector {
    final Selector delegate;
    private final Set<SelectionKey> keys = new HashSet<>();
    private final Set<SelectionKey> selected = new HashSet<>();

    PipeSelector() throws IOException {
        super(SelectorProvider.provider());
        delegate = Selector.open();
    }

    void addKey(SelectionKey key) {
        synchronized (keys) {
            keys.add(key);
        }
    }

    boolean removeKey(SelectionKey key) {
        synchronized (keys) {
            return keys.remove(key);
        }
    }

    @Override
    public Set<SelectionKey> keys() {
        synchronized (keys) {
            return new HashSet<>(keys);
        }
    }

    @Override
    public Set<SelectionKey> selectedKeys() {
        return selected;
    }

    /**
     * Adds the keys whose ready operations meet their interest to the selected keys, and returns
     * how many were added.
     */
    @Override
    public int selectNow() throws IOException {
        Set<SelectionKey> cancelled = cancelledKeys();
        synchronized (cancelled) {
            cancelled.forEach(this::removeKey);
            cancelled.clear();
        }
        List<SelectionKey> candidates;
        synchronized (keys) {
            candidates = new ArrayList<>(keys);
        }
        int count = 0;
        for (SelectionKey key : candidates) {
            if (key.isValid() && (key.readyOps() & key.interestOps()) != 0 && selected.add(key)) {
                count++;
            }
        }
        if (!delegate.keys().isEmpty() && delegate.selectNow() > 0) {
            for (SelectionKey key : delegate.selectedKeys()) {
                if (selected.add(key)) {
                    count++;
                }
            }
            delegate.selectedKeys().clear();
        }
        return count;
    }

    /**
     * Polls every millisecond until a key is ready or the timeout has passed.
     */
    @Override
    public int select(long timeout) throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        int count;
        while ((count = selectNow()) == 0 && (timeout == 0 || System.currentTimeMillis() < deadline)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        return count;
    }

    @Override
    public int select() throws IOException {
        return select(0);
    }

    @Override
    public Selector wakeup() {
        return this;
    }

    @Override
    protected void implCloseSelector() throws IOException {
        delegate.close();
        synchronized (keys) {
            keys.clear();
        }
    }

    @Override
    protected SelectionKey register(AbstractSelectableChannel ch, int ops, Object att) {
        throw new IllegalSelectorException();
    }
}
