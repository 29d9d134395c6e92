package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * One UDP destination of a SOCKS5 association: its own upstream socket, protected from the VPN
 * and connected to the target, and the relay socket and client address replies go back to.
 */
public final class UdpFlow {
    public final int flowId;
    public final InetSocketAddress target;
    public final DatagramSocket relaySocket;
    public final InetSocketAddress clientAddress;
    public final DatagramSocket upstream;

    public UdpFlow(VpnRelayServer owner, int flowId, InetSocketAddress target, DatagramSocket relaySocket,
            InetSocketAddress clientAddress) throws IOException {
        this.flowId = flowId;
        this.target = target;
        this.relaySocket = relaySocket;
        this.clientAddress = clientAddress;
        this.upstream = new DatagramSocket();
        owner.track(upstream);
        if (!owner.vpnService.protect(upstream)) {
            owner.closeQuietly(upstream);
            throw new IOException("Cannot protect UDP socket");
        }
        upstream.connect(target);
    }
}
