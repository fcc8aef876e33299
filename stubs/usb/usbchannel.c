/*
 * STAND-IN for the Android USB layer: a real phone on USB is a device these machines lack.
 *
 * It implements the natives of com.pellabex.tether.UsbChannel over a TCP connection to the phone
 * stand-in at the address in the Java system property stubs.usb.phone ("host:port"; unset means
 * no device ever appears). Right after accepting, the phone sends one ASCII line
 * "<vendorId> <free|busy> <name>\n" (vendorId: 4 hex digits); then the link carries raw bytes
 * both ways. A background thread tries the phone every 500 ms while none is linked: a vendor id
 * missing from the hardware id file is ignored, a busy phone is reported once through
 * UsbChannel.showDeviceBusyMessage, a free one is linked under a new index and reported through
 * UsbChannel.hotPlugCallback, as is its departure later. One phone is linked at a time, and it is
 * always in accessory mode.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_IDS 256
#define POLL_MS 500
#define HELLO_TIMEOUT_S 2

/* The one device slot; index 0 means it is free. */
static struct {
    int index;
    int fd;
    int active;     /* handle not released by dealloc */
    int gone;       /* phone went away; detach not yet reported */
    int users;      /* read/write calls using fd right now */
    char name[128];
} dev;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;   /* wakes the watcher */
static pthread_cond_t idle = PTHREAD_COND_INITIALIZER;   /* dev.users dropped to 0 */
static pthread_t watcher;
static int running;
static int next_index = 1;

static JavaVM *jvm;
static jclass channel_class;
static jmethodID hot_plug, show_busy;
static char *phone_host, *phone_port;
static int vendor_ids[MAX_IDS], vendor_count;

static int is_hex4(const char *s)
{
    int i;

    for (i = 0; i < 4; i++) {
        if (!isxdigit((unsigned char) s[i])) return 0;
    }
    return 1;
}

/* One id per line, 4 hex digits; blank lines and lines starting with # are skipped. */
static void read_ids(const char *path)
{
    char line[256], *s;
    FILE *f = fopen(path, "r");

    vendor_count = 0;
    if (f == NULL) {
        perror(path);
        return;
    }
    while (fgets(line, sizeof line, f) != NULL && vendor_count < MAX_IDS) {
        for (s = line; isspace((unsigned char) *s); s++);
        if (*s == '\0' || *s == '#') continue;
        if (is_hex4(s) && (s[4] == '\0' || isspace((unsigned char) s[4]))) {
            vendor_ids[vendor_count++] = (int) strtol(s, NULL, 16);
        }
    }
    fclose(f);
}

static int known(int vid)
{
    int i;

    for (i = 0; i < vendor_count; i++) {
        if (vendor_ids[i] == vid) return 1;
    }
    return 0;
}

static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Reads System.getProperty("stubs.usb.phone") into phone_host and phone_port. */
static void read_phone_address(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = NULL;
    jstring key, value = NULL;
    const char *s;
    char *colon;

    free(phone_host);
    phone_host = phone_port = NULL;
    if (sys != NULL) {
        get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    }
    if (get != NULL && (key = (*env)->NewStringUTF(env, "stubs.usb.phone")) != NULL) {
        value = (*env)->CallStaticObjectMethod(env, sys, get, key);
    }
    check_exception(env);
    if (value == NULL || (s = (*env)->GetStringUTFChars(env, value, NULL)) == NULL) return;
    phone_host = strdup(s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    colon = phone_host ? strrchr(phone_host, ':') : NULL;
    if (colon == NULL) {
        fprintf(stderr, "usbchannel: stubs.usb.phone is not host:port\n");
        free(phone_host);
        phone_host = NULL;
        return;
    }
    *colon = '\0';
    phone_port = colon + 1;
}

/* Connects to the phone; connect and hello are bounded by HELLO_TIMEOUT_S. */
static int connect_phone(void)
{
    struct addrinfo hints, *res, *ai;
    struct timeval tv = { HELLO_TIMEOUT_S, 0 };
    int fd = -1, one = 1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (phone_host == NULL || getaddrinfo(phone_host, phone_port, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads the hello line byte by byte, so no link data after it is consumed. */
static int read_line(int fd, char *line, int size)
{
    int n = 0;
    ssize_t r;

    while (n < size - 1) {
        r = recv(fd, line + n, 1, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        if (line[n] == '\n') {
            if (n > 0 && line[n - 1] == '\r') n--;
            line[n] = '\0';
            return 0;
        }
        n++;
    }
    return -1;
}

/* "<vendorId> <free|busy> <name>": returns the vendor id, or -1 when malformed. */
static int parse_hello(char *line, int *busy, char **name)
{
    char *s;

    if (!is_hex4(line) || line[4] != ' ') return -1;
    if (strncmp(line + 5, "free ", 5) == 0) *busy = 0;
    else if (strncmp(line + 5, "busy ", 5) == 0) *busy = 1;
    else return -1;
    *name = line + 10;
    if (**name == '\0') return -1;
    /* Only printable ASCII reaches NewStringUTF. */
    for (s = *name; *s; s++) {
        if (*s < 0x20 || *s > 0x7e) *s = '?';
    }
    return (int) strtol(line, NULL, 16);
}

static void report(JNIEnv *env, jboolean arrived, int index, const char *name)
{
    jstring s = (*env)->NewStringUTF(env, name);

    if (s != NULL) (*env)->CallStaticVoidMethod(env, channel_class, hot_plug, arrived, index, s);
    check_exception(env);
    (*env)->DeleteLocalRef(env, s);
}

/* Called with mu held. */
static int linked(int index)
{
    return index > 0 && dev.index == index && !dev.gone;
}

/* Called with mu held. */
static int link_closed(int fd)
{
    struct pollfd p = { fd, POLLRDHUP, 0 };

    return poll(&p, 1, 0) > 0 && (p.revents & (POLLHUP | POLLERR | POLLRDHUP));
}

/* Called with mu held; shutdown wakes any read or write blocked on the link. */
static void mark_gone(void)
{
    dev.gone = 1;
    shutdown(dev.fd, SHUT_RDWR);
}

/* Called with mu held; waits for I/O calls to leave, then closes the link. */
static void free_slot(void)
{
    while (dev.users > 0) pthread_cond_wait(&idle, &mu);
    close(dev.fd);
    memset(&dev, 0, sizeof dev);
}

/* One attempt to link the phone; called with mu not held. */
static void try_link(JNIEnv *env)
{
    static int busy_shown;   /* busy message given since the phone was last seen free */
    struct timeval none = { 0, 0 };
    char line[10 + sizeof dev.name], *name;   /* a longer hello line counts as malformed */
    int fd = connect_phone(), busy, vid, index;
    jstring s;

    if (fd < 0) return;
    if (read_line(fd, line, sizeof line) < 0 || (vid = parse_hello(line, &busy, &name)) < 0
            || !known(vid)) {
        close(fd);
        return;
    }
    if (busy) {
        close(fd);
        if (!busy_shown && (s = (*env)->NewStringUTF(env, name)) != NULL) {
            busy_shown = 1;
            (*env)->CallStaticVoidMethod(env, channel_class, show_busy, s);
            (*env)->DeleteLocalRef(env, s);
        }
        check_exception(env);
        return;
    }
    busy_shown = 0;
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);

    pthread_mutex_lock(&mu);
    index = dev.index = next_index++;
    dev.fd = fd;
    dev.active = 1;
    strcpy(dev.name, name);
    pthread_mutex_unlock(&mu);
    report(env, JNI_TRUE, index, name);
}

/* Called with mu held: when the phone has gone, reports it and frees the slot. */
static void check_link(JNIEnv *env)
{
    char name[sizeof dev.name];
    int index = dev.index;

    if (!dev.gone && !link_closed(dev.fd)) return;
    mark_gone();
    strcpy(name, dev.name);
    pthread_mutex_unlock(&mu);
    report(env, JNI_FALSE, index, name);
    pthread_mutex_lock(&mu);
    free_slot();
}

static void *watch(void *unused)
{
    JavaVMAttachArgs args = { JNI_VERSION_1_8, "usbchannel watcher", NULL };
    JNIEnv *env;
    struct timespec until;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) return NULL;
    pthread_mutex_lock(&mu);
    while (running) {
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += POLL_MS * 1000000L;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&wake, &mu, &until);
        if (!running) break;
        if (dev.index == 0) {
            pthread_mutex_unlock(&mu);
            try_link(env);
            pthread_mutex_lock(&mu);
        } else {
            check_link(env);
        }
    }
    if (dev.index != 0) {
        mark_gone();
        free_slot();
    }
    pthread_mutex_unlock(&mu);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* The link's descriptor for I/O, counted in dev.users; -1 when index is not usable. */
static int use_link(int index)
{
    int fd = -1;

    pthread_mutex_lock(&mu);
    if (linked(index) && dev.active) {
        fd = dev.fd;
        dev.users++;
    }
    pthread_mutex_unlock(&mu);
    return fd;
}

static void leave_link(void)
{
    pthread_mutex_lock(&mu);
    if (--dev.users == 0) pthread_cond_broadcast(&idle);
    pthread_mutex_unlock(&mu);
}

static int in_bounds(JNIEnv *env, jbyteArray array, jint pos, jint len)
{
    return array != NULL && pos >= 0 && len >= 0 && pos <= (*env)->GetArrayLength(env, array) - len;
}

static jboolean poll_link(int index, short events)
{
    struct pollfd p = { -1, events, 0 };

    pthread_mutex_lock(&mu);
    if (linked(index)) {
        p.fd = dev.fd;
        poll(&p, 1, 0);
    }
    pthread_mutex_unlock(&mu);
    return (p.revents & events) != 0;
}

/* A second call while the library runs is ignored. */
JNIEXPORT void JNICALL Java_com_pellabex_tether_UsbChannel_initLibUsb(JNIEnv *env, jclass cls, jstring hwSpec)
{
    const char *path;

    if (running) return;
    if (hwSpec != NULL && (path = (*env)->GetStringUTFChars(env, hwSpec, NULL)) != NULL) {
        read_ids(path);
        (*env)->ReleaseStringUTFChars(env, hwSpec, path);
    }
    read_phone_address(env);
    hot_plug = (*env)->GetStaticMethodID(env, cls, "hotPlugCallback", "(ZILjava/lang/String;)V");
    show_busy = (*env)->GetStaticMethodID(env, cls, "showDeviceBusyMessage", "(Ljava/lang/String;)V");
    if (hot_plug == NULL || show_busy == NULL) return;   /* NoSuchMethodError is pending */
    (*env)->GetJavaVM(env, &jvm);
    if (channel_class == NULL) channel_class = (*env)->NewGlobalRef(env, cls);
    running = 1;
    if (pthread_create(&watcher, NULL, watch, NULL) != 0) running = 0;
}

JNIEXPORT void JNICALL Java_com_pellabex_tether_UsbChannel_deallocLibUsb(JNIEnv *env, jclass cls)
{
    int was;

    pthread_mutex_lock(&mu);
    was = running;
    running = 0;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&mu);
    if (was) pthread_join(watcher, NULL);   /* the watcher closes the link as it leaves */
}

/* Devices arrive through hotPlugCallback, so this is empty until the watcher links one. */
JNIEXPORT jintArray JNICALL Java_com_pellabex_tether_UsbChannel_getDevicesNative(JNIEnv *env, jclass cls)
{
    jint index;
    jintArray result;

    pthread_mutex_lock(&mu);
    index = linked(dev.index) ? dev.index : 0;
    pthread_mutex_unlock(&mu);
    result = (*env)->NewIntArray(env, index ? 1 : 0);
    if (result != NULL && index) (*env)->SetIntArrayRegion(env, result, 0, 1, &index);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_pellabex_tether_UsbChannel_isAccessory(JNIEnv *env, jclass cls, jint index)
{
    jboolean result;

    pthread_mutex_lock(&mu);
    result = linked(index);
    pthread_mutex_unlock(&mu);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_pellabex_tether_UsbChannel_isActive(JNIEnv *env, jclass cls, jint index)
{
    jboolean result;

    pthread_mutex_lock(&mu);
    result = linked(index) && dev.active;
    pthread_mutex_unlock(&mu);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_pellabex_tether_UsbChannel_canRead(JNIEnv *env, jclass cls, jint index)
{
    return poll_link(index, POLLIN);
}

JNIEXPORT jboolean JNICALL Java_com_pellabex_tether_UsbChannel_canWrite(JNIEnv *env, jclass cls, jint index)
{
    return poll_link(index, POLLOUT);
}

/* Blocks until exactly len bytes have arrived; returns len, or -1 at end of link or on error. */
JNIEXPORT jint JNICALL Java_com_pellabex_tether_UsbChannel_read(JNIEnv *env, jclass cls, jint index,
        jbyteArray buffer, jint pos, jint len)
{
    char *buf;
    int fd, got = 0;
    ssize_t n;

    if (!in_bounds(env, buffer, pos, len) || (buf = malloc(len ? len : 1)) == NULL) return -1;
    if ((fd = use_link(index)) < 0) {
        free(buf);
        return -1;
    }
    while (got < len) {
        n = recv(fd, buf + got, len - got, MSG_WAITALL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        got += n;
    }
    leave_link();
    if (got == len) (*env)->SetByteArrayRegion(env, buffer, pos, len, (jbyte *) buf);
    free(buf);
    return got == len ? len : -1;
}

/* Writes all len bytes; returns len, or -1 on error. */
JNIEXPORT jint JNICALL Java_com_pellabex_tether_UsbChannel_write(JNIEnv *env, jclass cls, jint index,
        jbyteArray buffer, jint pos, jint len)
{
    char *buf;
    int fd, sent = 0;
    ssize_t n;

    if (!in_bounds(env, buffer, pos, len) || (buf = malloc(len ? len : 1)) == NULL) return -1;
    (*env)->GetByteArrayRegion(env, buffer, pos, len, (jbyte *) buf);
    if ((fd = use_link(index)) < 0) {
        free(buf);
        return -1;
    }
    while (sent < len) {
        n = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        sent += n;
    }
    leave_link();
    free(buf);
    return sent == len ? len : -1;
}

JNIEXPORT jstring JNICALL Java_com_pellabex_tether_UsbChannel_getDescription(JNIEnv *env, jclass cls, jint index)
{
    char name[sizeof dev.name] = "";
    int found;

    pthread_mutex_lock(&mu);
    found = linked(index);
    if (found) strcpy(name, dev.name);
    pthread_mutex_unlock(&mu);
    return found ? (*env)->NewStringUTF(env, name) : NULL;
}

/* Releases the handle only: the phone stays linked until it goes away. */
JNIEXPORT void JNICALL Java_com_pellabex_tether_UsbChannel_dealloc(JNIEnv *env, jclass cls, jint index)
{
    pthread_mutex_lock(&mu);
    if (linked(index)) dev.active = 0;
    pthread_mutex_unlock(&mu);
}

/* Wakes the watcher; true while a departed phone is not yet reported and freed. */
JNIEXPORT jboolean JNICALL Java_com_pellabex_tether_UsbChannel_doWork(JNIEnv *env, jclass cls)
{
    jboolean pending;

    pthread_mutex_lock(&mu);
    if (dev.index != 0 && !dev.gone && link_closed(dev.fd)) mark_gone();
    pending = dev.index != 0 && dev.gone;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&mu);
    return pending;
}
