// Stand-in for the phone's TUN device under Robolectric (see stubs/native/tun_device.c): a datagram
// socket pair. The VPN gets the near end from establish(); the host and tests write IP packets into
// the far end.
package com.qualavia.host;

public final class TunDevice {
    static {
        System.loadLibrary("tun-device");
    }

    /** The far end of the last established TUN, or -1. */
    public static volatile int farEnd = -1;

    private TunDevice() {}

    public static native int[] socketPair();

    /** Moves fd from onto fd to, closing from. */
    public static native boolean moveTo(int from, int to);

    public static native boolean send(int fd, byte[] packet);

    public static native void close(int fd);

    /** Writes one IP packet into the established TUN. */
    public static void write(byte[] packet) {
        if (farEnd < 0 || !send(farEnd, packet)) {
            throw new IllegalStateException("No TUN device is established");
        }
    }
}
