/*
 * Stand-in for the native hev-socks5-tunnel library (tun2socks), which can't be had here. It
 * implements the JNI functions NativeTunnel declares: it checks the YAML configuration, reads IP
 * packets from the TUN file descriptor on a thread into a bounded queue (overflow is counted), hands
 * them out through nativeDrain as [direction 0][packet], and keeps packet and byte counts. It does
 * not forward traffic to the SOCKS5 server.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define QUEUE_MAX 4096
#define PACKET_MAX 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static int running;
static int tun_fd = -1;
static unsigned char *queue[QUEUE_MAX];
static int queue_len[QUEUE_MAX];
static int queue_count;
static long long dropped;
/* tx: packets the tunnel sent into the TUN; rx: packets it read from the TUN. */
static long long stats[4];

/* The value of "key:" inside the given top-level section, without quotes; 0 when absent. */
static int config_value(const char *config, const char *section, const char *key, char *out, size_t size)
{
    const char *start = strstr(config, section);
    if (!start)
        return 0;
    start += strlen(section);
    const char *end = start;
    /* The section ends at the next line that does not start with a space. */
    while ((end = strchr(end, '\n')) && end[1] == ' ')
        end++;
    size_t key_len = strlen(key);
    for (const char *line = start; line && (!end || line < end); line = strchr(line + 1, '\n')) {
        const char *p = line;
        while (*p == '\n' || *p == ' ')
            p++;
        if (strncmp(p, key, key_len) == 0 && p[key_len] == ':') {
            p += key_len + 1;
            while (*p == ' ' || *p == '\'' || *p == '"')
                p++;
            size_t n = 0;
            while (p[n] && p[n] != '\n' && p[n] != '\'' && p[n] != '"' && n + 1 < size)
                n++;
            memcpy(out, p, n);
            out[n] = 0;
            return n > 0;
        }
    }
    return 0;
}

static void *read_loop(void *unused)
{
    unsigned char *buffer = malloc(PACKET_MAX);
    (void)unused;
    while (1) {
        pthread_mutex_lock(&lock);
        int go = running;
        int fd = tun_fd;
        pthread_mutex_unlock(&lock);
        if (!go)
            break;
        struct pollfd pfd = { fd, POLLIN, 0 };
        if (poll(&pfd, 1, 100) <= 0)
            continue;
        if (pfd.revents & (POLLERR | POLLNVAL))
            break;
        ssize_t n = read(fd, buffer, PACKET_MAX);
        if (n <= 0) {
            if (pfd.revents & POLLHUP)
                break;
            continue;
        }
        pthread_mutex_lock(&lock);
        stats[2]++;
        stats[3] += n;
        if (queue_count < QUEUE_MAX) {
            unsigned char *entry = malloc(n + 1);
            entry[0] = 0;
            memcpy(entry + 1, buffer, n);
            queue[queue_count] = entry;
            queue_len[queue_count] = (int)n + 1;
            queue_count++;
        } else {
            dropped++;
        }
        pthread_mutex_unlock(&lock);
    }
    free(buffer);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_qualavia_capture_NativeTunnel_TProxyStartService(JNIEnv *env, jobject self, jstring config, jint fd)
{
    (void)self;
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    char value[256], port[16];
    int valid = config_value(text, "tunnel:", "mtu", value, sizeof value) && atoi(value) > 0
        && config_value(text, "socks5:", "port", port, sizeof port) && atoi(port) > 0 && atoi(port) < 65536
        && config_value(text, "socks5:", "address", value, sizeof value)
        && config_value(text, "socks5:", "username", value, sizeof value)
        && config_value(text, "socks5:", "password", value, sizeof value);
    (*env)->ReleaseStringUTFChars(env, config, text);
    pthread_mutex_lock(&lock);
    if (!valid || running || fd < 0) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    running = 1;
    tun_fd = fd;
    memset(stats, 0, sizeof stats);
    pthread_mutex_unlock(&lock);
    if (pthread_create(&reader, NULL, read_loop, NULL) != 0) {
        running = 0;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_qualavia_capture_NativeTunnel_TProxyStopService(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    pthread_mutex_unlock(&lock);
    if (was)
        pthread_join(reader, NULL);
    tun_fd = -1;
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_qualavia_capture_NativeTunnel_TProxyIsRunning(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    int value = running;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL Java_com_qualavia_capture_NativeTunnel_TProxyGetStats(JNIEnv *env, jobject self)
{
    (void)self;
    jlong copy[4];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 4; i++)
        copy[i] = stats[i];
    pthread_mutex_unlock(&lock);
    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, copy);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_qualavia_capture_NativeTunnel_nativeDrain(JNIEnv *env, jclass type)
{
    (void)type;
    pthread_mutex_lock(&lock);
    int count = queue_count;
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; i < count; i++) {
        jbyteArray packet = (*env)->NewByteArray(env, queue_len[i]);
        (*env)->SetByteArrayRegion(env, packet, 0, queue_len[i], (const jbyte *)queue[i]);
        (*env)->SetObjectArrayElement(env, result, i, packet);
        (*env)->DeleteLocalRef(env, packet);
        free(queue[i]);
    }
    queue_count = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_qualavia_capture_NativeTunnel_nativeDropped(JNIEnv *env, jclass type)
{
    (void)env;
    (void)type;
    pthread_mutex_lock(&lock);
    jlong value = dropped;
    dropped = 0;
    pthread_mutex_unlock(&lock);
    return value;
}
