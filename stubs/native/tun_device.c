/*
 * Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone: a datagram
 * socket pair, so that each packet written at the far end is read as one packet at the near end.
 * Used only by the Robolectric host and tests (TunDevice in stubs/host).
 */
#include <jni.h>
#include <sys/socket.h>
#include <unistd.h>

JNIEXPORT jintArray JNICALL Java_com_qualavia_host_TunDevice_socketPair(JNIEnv *env, jclass type)
{
    (void)type;
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, fds) != 0)
        return NULL;
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_qualavia_host_TunDevice_moveTo(JNIEnv *env, jclass type, jint from, jint to)
{
    (void)env;
    (void)type;
    int ok = dup2(from, to) == to;
    close(from);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_qualavia_host_TunDevice_send(JNIEnv *env, jclass type, jint fd, jbyteArray packet)
{
    (void)type;
    jsize length = (*env)->GetArrayLength(env, packet);
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    ssize_t sent = write(fd, bytes, length);
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
    return sent == length ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_qualavia_host_TunDevice_close(JNIEnv *env, jclass type, jint fd)
{
    (void)env;
    (void)type;
    close(fd);
}
