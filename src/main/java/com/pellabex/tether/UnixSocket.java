/*
 * Wraps a socket handle from the native "unixsocket" library and keeps a static registry of every
 * open socket so readiness can be polled across them together. read and write call straight into
 * native code and mark the cached readiness lists stale. isReadable and isWriteable answer from
 * those lists, refreshed by a native select over the non-blocking sockets when they are stale,
 * when the last poll found nothing, or when the socket asked about is missing from the list. close
 * takes the socket out of the registry and both lists.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnixSocket {

    /**
     * Registry of open sockets; get(fd) scans it linearly to map native results back to objects.
     */
    private static List<UnixSocket> sockets;
    private static List<UnixSocket> readable;
    private static List<UnixSocket> writeable;
    /**
     * Staleness flags, true at start so the first query polls.
     */
    private static boolean needsReadPoll, needsWritePoll;
    private final int fd;
    private boolean isBlocking;

    static {
        // The native library loads during class initialization; if it cannot be found the class
        // fails to initialize.
        System.loadLibrary("unixsocket");
        sockets = new ArrayList<>();
        readable = new ArrayList<>();
        writeable = new ArrayList<>();
        needsReadPoll = true;
        needsWritePoll = true;
    }

    private native int open(String path);

    private native int set_blocking(int socket, boolean blocking);

    private native void close(int socket);

    private native int read(int socket, byte[] outBuffer, int offset, int length, boolean block);

    private native int write(int socket, byte[] inBuffer, int offset, int length);

    private native static int[] select_readable(int[] fds);

    private native static int[] select_writeable(int[] fds);

    UnixSocket(String path) throws IOException {
        fd = open(path);
        // A negative return from the native open is an error and is put into the message.
        if (fd < 0) throw new IOException("Could not open socket: " + path + ", ret: " + fd);
        sockets.add(this);
        // New sockets start blocking and are left out of polling until setBlocking(false).
        isBlocking = true;
    }

    final void setBlocking(boolean blocking) throws IOException {
        if (set_blocking(fd, blocking) < 0) {
            throw new IOException("Could not set blocking on unix socket");
        }
        isBlocking = blocking;
    }

    final boolean isBlocking() {
        return isBlocking;
    }

    /**
     * Marks the read cache stale and passes the current blocking mode; the native return value
     * comes back unchanged.
     */
    public final int read(byte[] outBuffer, int offset, int length) {
        needsReadPoll = true;
        return read(fd, outBuffer, offset, length, isBlocking);
    }

    /**
     * Marks the write cache stale; the native return value comes back unchanged.
     */
    public final int write(byte[] inBuffer, int offset, int length) {
        needsWritePoll = true;
        return write(fd, inBuffer, offset, length);
    }

    /**
     * Packs the fds of non-blocking sockets at the front of allFds: with three sockets where only
     * the second and third are non-blocking, count is 2 and select gets just those two fds.
     * Returned fds not in the registry are dropped, and an empty result keeps the cache stale.
     */
    private static List<UnixSocket> selectReadable() throws IOException {
        int[] allFds = new int[sockets.size()];
        int count = 0;
        for (int i = 0; i < allFds.length; i++) {
            UnixSocket s = sockets.get(i);
            if (!s.isBlocking) {
                allFds[count++] = s.fd;
            }
        }
        readable.clear();
        int[] sockFds = UnixSocket.select_readable(Arrays.copyOf(allFds, count));
        for (int i = 0; i < sockFds.length; i++) {
            UnixSocket s = UnixSocket.get(sockFds[i]);
            if (s != null) {
                readable.add(s);
            }
        }
        needsReadPoll = !(readable.size() > 0);
        return readable;
    }

    /**
     * Mirrors selectReadable for write readiness, filling the writeable list and its flag.
     */
    private static List<UnixSocket> selectWritable() throws IOException {
        int[] allFds = new int[sockets.size()];
        int count = 0;
        for (int i = 0; i < allFds.length; i++) {
            UnixSocket s = sockets.get(i);
            if (!s.isBlocking) {
                allFds[count++] = s.fd;
            }
        }
        writeable.clear();
        int[] sockFds = UnixSocket.select_writeable(Arrays.copyOf(allFds, count));
        for (int i = 0; i < sockFds.length; i++) {
            UnixSocket s = UnixSocket.get(sockFds[i]);
            if (s != null) {
                writeable.add(s);
            }
        }
        needsWritePoll = !(writeable.size() > 0);
        return writeable;
    }

    /**
     * Matches by identity against the cached readable set, and polls first when the cache is
     * stale or does not hold s.
     */
    static boolean isReadable(UnixSocket s) throws IOException {
        if (needsReadPoll || !readable.contains(s)) {
            readable = selectReadable();
        }
        for(UnixSocket se : readable) {
            if (se == s) {
                return true;
            }
        }
        return false;
    }

    static boolean isWriteable(UnixSocket s) throws IOException {
        if (needsWritePoll || !writeable.contains(s)) {
            writeable = selectWritable();
        }
        for(UnixSocket se : writeable) {
            if (se == s) {
                return true;
            }
        }
        return false;
    }

    private static UnixSocket get(int fd) {
        for (UnixSocket s : sockets) {
            if (s.fd == fd) {
                return s;
            }
        }
        return null;
    }

    /**
     * Closes the native handle, then drops the object from every list so get no longer matches its
     * fd.
     */
    public void close() {
        close(fd);
        sockets.remove(this);
        readable.remove(this);
        writeable.remove(this);
        Logger.info("unix socket close");
    }
}
