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

    /** Writes one IP packet, given in hex, into the established TUN. */
    public static void write(String hex) {
        byte[] packet = new byte[hex.length() / 2];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        write(packet);
    }

    /** Writes one IP packet into the established TUN. */
    public static void write(byte[] packet) {
        if (farEnd < 0 || !send(farEnd, packet)) {
            throw new IllegalStateException("No TUN device is established");
        }
    }
}
