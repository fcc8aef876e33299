/*
 * JNI side of com.pellabex.tether.UnixSocket: AF_UNIX stream sockets addressed by descriptor.
 * Reads and writes go through a stack buffer, so one call moves at most BUF_MAX bytes.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define BUF_MAX 65536

/* True when [offset, offset + length) lies inside array. */
static int in_bounds(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
    return array != NULL && offset >= 0 && length >= 0
        && offset <= (*env)->GetArrayLength(env, array) - length;
}

/* Connects to the socket at path; returns the descriptor or -errno. */
JNIEXPORT jint JNICALL Java_com_pellabex_tether_UnixSocket_open(JNIEnv *env, jobject self, jstring path)
{
    struct sockaddr_un addr;
    const char *p;
    int fd, err;

    if (path == NULL) return -EINVAL;
    memset(&addr, 0, sizeof addr);
    addr.sun_family = AF_UNIX;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -ENOMEM;
    err = strlen(p) >= sizeof addr.sun_path ? ENAMETOOLONG : 0;
    if (!err) strcpy(addr.sun_path, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (err) return -err;

    fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -errno;
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        err = errno;
        close(fd);
        return -err;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_pellabex_tether_UnixSocket_set_1blocking(JNIEnv *env, jobject self, jint fd, jboolean blocking)
{
    int flags = fcntl(fd, F_GETFL);

    if (flags < 0) return -1;
    flags = blocking ? flags & ~O_NONBLOCK : flags | O_NONBLOCK;
    return fcntl(fd, F_SETFL, flags);
}

JNIEXPORT void JNICALL Java_com_pellabex_tether_UnixSocket_close(JNIEnv *env, jobject self, jint fd)
{
    close(fd);
}

/* Bytes read; 0 when a non-blocking read finds nothing; -1 at end of stream or on error. */
JNIEXPORT jint JNICALL Java_com_pellabex_tether_UnixSocket_read(JNIEnv *env, jobject self, jint fd,
        jbyteArray out, jint offset, jint length, jboolean block)
{
    char buf[BUF_MAX];
    ssize_t n;

    if (!in_bounds(env, out, offset, length)) return -1;
    if (length == 0) return 0;   /* recv of 0 bytes would look like end of stream */
    if (length > BUF_MAX) length = BUF_MAX;
    do {
        n = recv(fd, buf, length, block ? 0 : MSG_DONTWAIT);
    } while (n < 0 && errno == EINTR);
    if (n < 0) return (errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : -1;
    if (n == 0) return -1;
    (*env)->SetByteArrayRegion(env, out, offset, n, (jbyte *) buf);
    return n;
}

/* Bytes written; 0 when a non-blocking socket is full; -1 on error. */
JNIEXPORT jint JNICALL Java_com_pellabex_tether_UnixSocket_write(JNIEnv *env, jobject self, jint fd,
        jbyteArray in, jint offset, jint length)
{
    char buf[BUF_MAX];
    ssize_t n;

    if (!in_bounds(env, in, offset, length)) return -1;
    if (length == 0) return 0;
    if (length > BUF_MAX) length = BUF_MAX;
    (*env)->GetByteArrayRegion(env, in, offset, length, (jbyte *) buf);
    do {
        n = send(fd, buf, length, MSG_NOSIGNAL);
    } while (n < 0 && errno == EINTR);
    if (n < 0) return (errno == EAGAIN || errno == EWOULDBLOCK) ? 0 : -1;
    return n;
}

/* Polls the given descriptors without waiting and returns those showing any of ready. */
static jintArray select_ready(JNIEnv *env, jintArray fds, short events, short ready)
{
    jsize count = fds ? (*env)->GetArrayLength(env, fds) : 0;
    jint *given = count ? malloc(count * sizeof *given) : NULL;
    struct pollfd *pfds = count ? malloc(count * sizeof *pfds) : NULL;
    jintArray result;
    int i, n = 0, found = 0;

    if (count && (given == NULL || pfds == NULL)) count = 0;
    if (count) (*env)->GetIntArrayRegion(env, fds, 0, count, given);
    for (i = 0; i < count; i++) {
        if (given[i] <= 0) continue;   /* unused trailing slots are zero */
        pfds[n].fd = given[i];
        pfds[n].events = events;
        pfds[n].revents = 0;
        n++;
    }
    if (n > 0 && poll(pfds, n, 0) > 0) {
        for (i = 0; i < n; i++) {
            if (pfds[i].revents & ready) given[found++] = pfds[i].fd;
        }
    }
    result = (*env)->NewIntArray(env, found);
    if (result != NULL && found > 0) (*env)->SetIntArrayRegion(env, result, 0, found, given);
    free(given);
    free(pfds);
    return result;
}

/* Hang-ups and errors count as readable, so the next read reports -1. */
JNIEXPORT jintArray JNICALL Java_com_pellabex_tether_UnixSocket_select_1readable(JNIEnv *env, jclass cls, jintArray fds)
{
    return select_ready(env, fds, POLLIN, POLLIN | POLLHUP | POLLERR);
}

JNIEXPORT jintArray JNICALL Java_com_pellabex_tether_UnixSocket_select_1writeable(JNIEnv *env, jclass cls, jintArray fds)
{
    return select_ready(env, fds, POLLOUT, POLLOUT);
}
