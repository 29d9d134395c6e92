/*
 * Bridges a native tunnel library and a diagnostic packet capture. The instance methods start,
 * stop, query and read statistics from the native service, which is given a config string and a
 * file descriptor. The static side feeds packets into whichever DiagnosticTrace is held in the
 * shared volatile field trace. drain pulls queued packets from native code and passes each to
 * packet. packet records outbound packets as they are, and parses, classifies, counts and
 * aggregates inbound packets by destination under the trace's lock. While trace is null, both
 * static methods return at once.
 */
package com.qualavia.capture;

import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONObject;

import unnamed.ByteReader;
import unnamed.DiagnosticTrace;

final class NativeTunnel {
    /**
     * Each static method reads this once into a local, so another thread clearing it during a call
     * cannot cause a null dereference partway through.
     */
    static volatile DiagnosticTrace trace;

    static {
        // Runs at class initialisation, before any native method is bound; if the library cannot
        // be loaded, the class fails to initialise.
        System.loadLibrary("hev-socks5-tunnel");
    }

    public NativeTunnel() {}

    public native boolean TProxyStartService(String config, int fd);

    public native boolean TProxyStopService();

    public native boolean TProxyIsRunning();

    public native long[] TProxyGetStats();

    /**
     * Byte 0 of each queued element is a direction flag, and the remaining bytes are the IP
     * packet: {1, 0x45, …} becomes an outbound packet starting at 0x45. Null elements, and
     * elements one byte or shorter, carry no packet and are skipped.
     */
    public static void drain() {
        DiagnosticTrace current = trace;
        if (current == null) return;
        byte[][] packets = nativeDrain();
        if (packets != null) for (byte[] packet : packets) {
            if (packet == null || packet.length <= 1) {
                continue;
            }
            packet(packet[0] != 0, Arrays.copyOfRange(packet, 1, packet.length));
        }
        // The drop count is checked after the batch and reported as both a counter and an event,
        // but only when it is positive.
        long dropped = nativeDropped();
        if (dropped > 0) {
            current.addCounter(dropped, "diagnostic_queue_dropped");
            current.addEvent("diagnostic_queue_truncated", DiagnosticTrace.jsonOf("omitted_packets", dropped));
        }
    }

    public static void packet(boolean outbound, byte[] packet) {
        DiagnosticTrace current = trace;
        if (current == null) return;
        // Outbound packets skip parsing and the per-destination bookkeeping.
        if (outbound) {
            current.recordPacket("tun_out", 0, packet, packet.length, DiagnosticTrace.jsonOf("layer", "ip"));
            return;
        }
        int packetLength = packet.length;
        // These defaults survive for an empty packet: version 0, protocol -1, port -1, an empty
        // destination and "malformed_ip".
        String classification = "malformed_ip";
        int version = 0;
        boolean multicast = false;
        int protocol = -1;
        int length = packet.length;
        int destinationPort = -1;
        String destination = "";
        if (length > 0 && length <= packet.length) {
            int first = packet[0] & 0xff;
            // The high nibble is the version and the low nibble is the IPv4 header length in
            // 32-bit words, so 0x45 gives version 4 and 20 header bytes.
            version = first >>> 4;
            // The 20-byte minimum guards the fixed reads at offsets 2, 6, 9 and 16–19.
            if (version == 4) if (length >= 20) {
                int headerLength = (first & 0x0f) * 4;
                int totalLength = ByteReader.readUnsignedShort(packet, 2);
                protocol = packet[9] & 0xff;
                try {
                    // If the address conversion fails, destination stays empty.
                    destination = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress();
                } catch (Exception ignored) {
                }
                multicast = (packet[16] & 0xf0) == 0xe0;
                int payloadOffset = headerLength;
                // The checks run in order: header sanity, then fragmentation, then the transport
                // header. The mask 0x3fff keeps the more-fragments bit and the offset, so bytes
                // 6–7 equal to 0x4000 (don't-fragment only) are not counted as a fragment.
                if (headerLength < 20 || totalLength < headerLength || totalLength > length) classification = "malformed_ip";
                else if ((ByteReader.readUnsignedShort(packet, 6) & 0x3fff) != 0) classification = "ipv4_fragment";
                else if ((protocol == 6 || protocol == 17) && payloadOffset + 4 <= totalLength) {
                    ByteReader.readUnsignedShort(packet, payloadOffset);
                    // Both TCP and UDP hold the destination port at offset 2 of their header. The
                    // bounds check against totalLength, which is already known to be at most the
                    // received length.
                    destinationPort = ByteReader.readUnsignedShort(packet, payloadOffset + 2);
                    if (protocol == 17) {
                        if (payloadOffset + 8 > totalLength) classification = "short_udp_header";
                        else {
                            int udpLength = ByteReader.readUnsignedShort(packet, payloadOffset + 4);
                            // With totalLength 48 and a 20-byte header, a UDP length from 8 to 28
                            // is accepted.
                            classification = udpLength >= 8 && udpLength <= totalLength - payloadOffset ? "accepted_udp" : "invalid_udp_length";
                        }
                    } else classification = protocol == 6 ? "tcp" : "other_protocol";
                } else classification = protocol == 17 ? "short_udp_header" : protocol == 6 ? "tcp" : "other_protocol";
            } else classification = "malformed_ip";
            else if (version == 6) if (length >= 40) {
                // The fixed 40-byte IPv6 header holds the payload length at 4, the next header at
                // 6 and the destination at 24–39.
                int payloadLength = ByteReader.readUnsignedShort(packet, 4);
                int quickHeader = packet[6] & 0xff;
                try {
                    destination = InetAddress.getByAddress(Arrays.copyOfRange(packet, 24, 40)).getHostAddress();
                } catch (Exception ignored) {
                }
                // A first destination byte of 0xff marks ff00::/8 multicast.
                multicast = (packet[24] & 0xff) == 0xff;
                // A payload length of 20 gives 60, which must not exceed the received length.
                int totalLength = 40 + payloadLength;
                protocol = quickHeader;
                if (totalLength > length) classification = "malformed_ip";
                else {
                    int payloadOffset = 40;
                    // Extension header chains are not followed.
                    if (quickHeader == 0 || quickHeader == 43 || quickHeader == 44 || quickHeader == 50 || quickHeader == 51 || quickHeader == 60) classification = "ipv6_extension_header";
                    else if ((protocol == 6 || protocol == 17) && payloadOffset + 4 <= totalLength) {
                        ByteReader.readUnsignedShort(packet, payloadOffset);
                        destinationPort = ByteReader.readUnsignedShort(packet, payloadOffset + 2);
                        if (protocol == 17) {
                            if (payloadOffset + 8 > totalLength) classification = "short_udp_header";
                            else {
                                int udpLength = ByteReader.readUnsignedShort(packet, payloadOffset + 4);
                                classification = udpLength >= 8 && udpLength <= totalLength - payloadOffset ? "accepted_udp" : "invalid_udp_length";
                            }
                        } else classification = protocol == 6 ? "tcp" : "other_protocol";
                    } else classification = protocol == 17 ? "short_udp_header" : protocol == 6 ? "tcp" : "other_protocol";
                }
            } else classification = "malformed_ip";
            else classification = "unknown_ip_version";
        }
        // Locking on the trace keeps the counters, timestamps and destination map consistent with
        // each other across concurrent callers.
        synchronized (current) {
            current.packetCount += 1; current.packetBytes += packetLength; current.lastPacketMs = current.elapsedMs();
            // Only the first inbound packet finds firstPacketMs negative, so "first_tun_packet" is
            // emitted once per trace.
            if (current.firstPacketMs < 0) { current.firstPacketMs = current.lastPacketMs; current.addEvent("first_tun_packet", new JSONObject()); }
            current.incrementCounter("ip_v" + version); current.incrementCounter("ip_protocol_" + protocol); current.incrementCounter(classification); current.incrementCounter(multicast ? "multicast_packets" : "unicast_packets");
            // An IPv4 UDP packet to port 53 gets the key "4/17/", then the address, then ":53".
            String destinationKey = version + "/" + protocol + "/" + destination + ":" + destinationPort; JSONObject aggregate = current.destinations.get(destinationKey);
            // Only the first 64 distinct keys get an aggregate; later keys are still counted and
            // recorded, but not aggregated. Because packets starts at 0, the first packet leaves
            // it at 1.
            if (aggregate == null && current.destinations.size() < 64) { aggregate = DiagnosticTrace.jsonOf("ip_version", version, "protocol", protocol, "address", destination, "port", destinationPort, "multicast", multicast, "first_ms", current.elapsedMs(), "packets", 0); current.destinations.put(destinationKey, aggregate); }
            if (aggregate != null) { DiagnosticTrace.putJson(aggregate, "packets", aggregate.optLong("packets") + 1); DiagnosticTrace.putJson(aggregate, "last_ms", current.elapsedMs()); DiagnosticTrace.putJson(aggregate, "last_result", classification); }
            current.recordPacket("tun_in", 0, packet, packetLength, DiagnosticTrace.jsonOf("layer", "ip", "destination", destination, "port", destinationPort, "protocol", protocol, "parse_result", classification));
        }
    }

    private static native byte[][] nativeDrain();

    private static native long nativeDropped();
}
