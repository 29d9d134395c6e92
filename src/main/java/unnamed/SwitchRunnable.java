package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

/**
 * Kind 6: the relay's accept loop. Each client socket is tracked, counted in flowCount and served
 * by its own SOCKS5 session until the relay closes.
 */
public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final VpnRelayServer relay;

    public SwitchRunnable(int kind, VpnRelayServer relay) {
        this.kind = kind;
        this.relay = relay;
    }

    @Override
    public void run() {
        try {
            while (!relay.closed) {
                Socket socket = relay.serverSocket.accept();
                relay.track(socket);
                relay.flowCount.incrementAndGet();
                try {
                    relay.executor.execute(new PairTaskRunnable(5, relay, socket));
                } catch (RejectedExecutionException e) {
                    relay.flowCount.decrementAndGet();
                    relay.closeQuietly(socket);
                    relay.stats.incrementCounter("proxy_session_rejected");
                }
            }
        } catch (IOException e) {
            if (!relay.closed) {
                relay.stats.recordException("proxy_accept", e);
            }
        }
    }
}
