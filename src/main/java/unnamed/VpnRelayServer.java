/*
 * Runs a SOCKS5-style relay on an ephemeral loopback port for traffic from a VPN service. The
 * constructor binds the server socket and starts a task on the shared executor. relayTcp connects
 * an upstream socket that is protected from the VPN, sends the reply, and copies client bytes
 * upstream while a second task copies the other way. relayUdp binds a local datagram socket,
 * starts a task and then holds the control connection until it ends. sendUdp moves one datagram on
 * a flow found in udpFlows. Every socket goes through track into openSockets so close can shut all
 * of them, and the volatile closed flag stops the copy loops.
 */
package unnamed;

import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class VpnRelayServer implements AutoCloseable {
    public final ServerSocket serverSocket;
    /**
     * Random per instance, like sessionId.
     */
    public final String authToken;
    public final String sessionId = UUID.randomUUID().toString();
    public final VpnService vpnService;
    public final TunnelCallback callback;
    public final DiagnosticTrace stats;
    /**
     * Has no core threads and up to 256, and idle threads exit after 30 s. The SynchronousQueue
     * hands each task straight to a thread, so once 256 tasks are running the next execute is
     * rejected with RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 256, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), new RelayThreadFactory(1));
    /**
     * A concurrent set of every Closeable still open, which close() shuts down.
     */
    public final ConcurrentHashMap.KeySetView openSockets = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap udpFlows = new ConcurrentHashMap<>();
    public final AtomicInteger nextFlowId = new AtomicInteger(1);
    public final AtomicInteger flowCount = new AtomicInteger();
    /**
     * Volatile so that loops on relay threads see a close made on another thread.
     */
    public volatile boolean closed;
    
    public VpnRelayServer(final VpnService vpnService, final DiagnosticTrace stats, final TunnelCallback callback) throws IOException {
        super();
        final ServerSocket serverSocket = new ServerSocket();
        this.authToken = UUID.randomUUID().toString();
        this.vpnService = vpnService;
        this.stats = stats;
        this.callback = callback;
        this.serverSocket = serverSocket;
        // Port 0 lets the system choose a free port, and binding to loopback means only local
        // processes can connect.
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // Registered so that close() also closes the listener.
        this.openSockets.add(serverSocket);
        this.executor.execute(new SwitchRunnable(6, this));
    }
    
    // Writes a SOCKS5 reply with the given status, bound to 127.0.0.1 and the given port.
    public static void sendReply(final OutputStream outputStream, final int status, final int port) throws IOException {
        outputStream.write(new byte[] { 5, (byte)status, 0, 1, 127, 0, 0, 1, (byte)(port >>> 8), (byte)port });
        outputStream.flush();
    }
    
    // Reads a SOCKS5 address of type 1 (IPv4) or 4 (IPv6) followed by a port.
    public static InetSocketAddress readAddress(final DataInputStream dataInputStream) throws IOException {
        final int addressType = dataInputStream.readUnsignedByte();
        // Only IPv4 (1) and IPv6 (4) are accepted, and a domain-name address type ends the request
        // with this IOException.
        if (addressType != 1) {
            if (addressType != 4) {
                throw new IOException("TUN must supply an IP address");
            }
        }
        // Reads 4 or 16 address bytes, then the port as an unsigned big-endian short.
        final byte[] address = new byte[addressType == 1 ? 4 : 16];
        dataInputStream.readFully(address);
        return new InetSocketAddress(InetAddress.getByAddress(address), dataInputStream.readUnsignedShort());
    }
    
    public static JSONObject addressJson(final InetSocketAddress address) {
        // The family is taken from the raw address length: 4 bytes gives ipv4, and anything else
        // gives ipv6.
        return DiagnosticTrace.jsonOf("address", address.getAddress().getHostAddress(), "port", address.getPort(), "family",
                address.getAddress().getAddress().length == 4 ? "ipv4" : "ipv6");
    }
    
    public final void closeQuietly(final Closeable closeable) {
        // Removal comes first so the socket leaves the set even if close throws.
        this.openSockets.remove(closeable);
        try {
            closeable.close();
        }
        catch (final Exception ignored) {
            // Closing is best effort.
        }
    }
    
    @Override
    public final void close() {
        this.closed = true;
        // ConcurrentHashMap iterators are weakly consistent, so closeQuietly can remove entries
        // during this loop without a ConcurrentModificationException.
        for (final Closeable closeable : (ConcurrentHashMap.KeySetView<Closeable, ?>)this.openSockets) {
            this.closeQuietly(closeable);
        }
        // After this, sendUdp fails for every flow with "UDP flow closed".
        this.udpFlows.clear();
        // shutdownNow interrupts running relay tasks and stops new ones from being accepted.
        this.executor.shutdownNow();
    }
    
    public final void relayUdp(final Socket socket, final DataInputStream dataInputStream, final OutputStream output) throws IOException {
        final InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", 0);
        // The relay socket listens on an ephemeral loopback port, and that port goes to the client
        // in the reply so it knows where to send datagrams.
        final DatagramSocket datagramSocket = new DatagramSocket(socketAddress);
        this.track(datagramSocket);
        final ConcurrentHashMap flowByDestination = new ConcurrentHashMap<>();
        try {
            sendReply(output, 0, datagramSocket.getLocalPort());
            // A timeout of 0 makes reads on the control connection wait indefinitely.
            socket.setSoTimeout(0);
            this.executor.execute(new TaskRunnable(this, datagramSocket, flowByDestination, socket, 5));
            // The control connection only stays open; its end ends the UDP association.
            while (!this.closed) {
                // Any bytes read are discarded, and -1 at end of stream ends the association.
                if (dataInputStream.read() == -1) {
                    break;
                }
            }
        }
        finally {
            // Cleanup closes the relay socket and each upstream socket this association opened.
            // remove(key, value) drops a global entry only if it still maps to this same flow.
            this.closeQuietly(datagramSocket);
            for (final UdpFlow udpFlow : (Collection<UdpFlow>)flowByDestination.values()) {
                this.udpFlows.remove(udpFlow.flowId, udpFlow);
                this.closeQuietly(udpFlow.upstream);
            }
            flowByDestination.clear();
        }
    }
    
    // Sends data on a UDP flow: back to the client wrapped in a SOCKS5 UDP header, or out to the flow's target.
    public final void sendUdp(final int flowId, final boolean toClient, final byte[] data) throws IOException {
        // A missing id, for example after close() cleared the map, yields an IOException.
        final UdpFlow udpFlow = (UdpFlow)this.udpFlows.get(flowId);
        if (udpFlow == null) {
            throw new IOException(StringConcat.concat(flowId, "UDP flow closed: "));
        }
        final InetSocketAddress target = udpFlow.target;
        if (toClient) {
            // The header is 2 reserved bytes, a fragment byte, a type byte, the address and a
            // 2-byte port. That is 22 bytes for IPv6 and 10 for IPv4.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + 22);
            final DataOutputStream out = new DataOutputStream(buffer);
            // Reserved is 0 and fragment is 0, so each datagram is sent whole.
            out.writeShort(0);
            out.writeByte(0);
            final byte[] address = target.getAddress().getAddress();
            out.writeByte(address.length == 4 ? 1 : 4);
            out.write(address);
            out.writeShort(target.getPort());
            out.write(data);
            final byte[] packet = buffer.toByteArray();
            // The datagram is sent from the relay socket, so the client receives it from the port
            // it was given in the reply.
            udpFlow.relaySocket.send(new DatagramPacket(packet, packet.length, udpFlow.clientAddress));
            return;
        }
        // The packet carries no address, so the upstream socket must already be connected to the
        // flow's target.
        udpFlow.upstream.send(new DatagramPacket(data, data.length));
        this.stats.incrementCounter("server_sent_packets");
        // Counters and packet records cover only the outbound direction.
        this.stats.recordPacket("server_out", udpFlow.flowId, data, data.length, addressJson(target));
    }
    
    public final void relayTcp(final Socket socket, final DataInputStream dataInputStream, final OutputStream output, final InetSocketAddress address)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        final Socket upstream = new Socket();
        this.track(upstream);
        try {
            // The socket is bound to an ephemeral port before protect is called, so protect acts
            // on a socket that already exists.
            upstream.bind(new InetSocketAddress(0));
            // A protected socket's traffic bypasses the VPN, which keeps relayed connections from
            // looping back into the tunnel.
            if (!this.vpnService.protect(upstream)) {
                throw new IOException("Cannot protect TCP socket");
            }
            upstream.setTcpNoDelay(true);
            // The connect gives up after 10 s.
            upstream.connect(address, 10000);
            this.stats.addEvent("tcp_connected", addressJson(address));
            this.stats.incrementCounter("tcp_connections");
            sendReply(output, 0, upstream.getLocalPort());
            // Both sockets use a read timeout of 300000 ms, which is 5 minutes.
            socket.setSoTimeout(300000);
            upstream.setSoTimeout(300000);
            // The submitted task copies upstream to client, while this thread copies client to
            // upstream with a 32 KiB buffer.
            final Future<?> future = this.executor.submit(new TaskRunnable(this, upstream, output, socket, 4));
            try {
                final OutputStream outputStream = upstream.getOutputStream();
                final byte[] buffer = new byte[32768];
                while (!this.closed) {
                    final int read = dataInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    this.stats.addCounter(read, "tcp_sent_bytes");
                }
                // The half-close sends EOF upstream while replies can still arrive. The method
                // then waits up to 300 s for the other direction to finish.
                upstream.shutdownOutput();
                future.get(300L, TimeUnit.SECONDS);
            }
            finally {
                // The cancel interrupts the copy task if it is still running, for example after a
                // timeout or an exception, and has no effect if the task already finished.
                future.cancel(true);
            }
        }
        catch (final Exception ex) {
            // The failure is recorded and rethrown, and the finally block closes the upstream
            // socket in every case.
            this.stats.recordException("tcp_forward", ex);
            throw ex;
        }
        finally {
            this.closeQuietly(upstream);
        }
    }
    
    public final void track(final Closeable closeable) throws IOException {
        // The socket is added before closed is checked. If close() ran first, the check closes the
        // socket here, and if close() runs afterwards, its loop finds the socket, so none is left
        // open.
        this.openSockets.add(closeable);
        if (!this.closed) {
            return;
        }
        this.closeQuietly(closeable);
        throw new IOException("Relay closed");
    }
}
