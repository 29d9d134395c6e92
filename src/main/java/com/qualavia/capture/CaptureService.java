/*
 * Runs the capture VPN as a foreground service. A start intent builds the trace, the SOCKS5 relay
 * and a TUN that only the chosen app package routes into, then starts the native tunnel on the
 * TUN's descriptor with a config that points it at the relay. A one-second ticker republishes the
 * status to diagnosticJson and to files, and relay work goes through one packet thread bounded by
 * queued bytes. Start, stop and refresh share the service's lock; stop tears down the ticker,
 * tunnel and relay before it writes a final status and closes the TUN.
 */
package com.qualavia.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DiagnosticTrace;
import unnamed.TunnelCallback;
import unnamed.VpnRelayServer;

/**
 * The capture VPN: only the selected game's traffic enters the tunnel, the native tunnel hands its
 * TCP and UDP to the local SOCKS5 relay, and every packet is recorded in the diagnostic trace.
 */
public final class CaptureService extends VpnService {
    public static final String ACTION_START = "com.qualavia.capture.START";
    public static final String ACTION_STOP = "com.qualavia.capture.STOP";
    /**
     * Given to both the VPN builder and tunnelConfig, so the TUN and the native tunnel agree on
     * packet size.
     */
    private static final int MTU = 8500;
    private static final String TUN_IPV4 = "198.18.0.1";
    private static final String TUN_IPV6 = "fc00::1";
    /** Packets waiting for the packet thread may hold at most this many bytes. */
    private static final long MAX_QUEUED_BYTES = 4L * 1024 * 1024;

    /**
     * Static so the plugin can read it without binding to the service; set true only after the
     * native tunnel starts, and false first thing in stopCapture.
     */
    public static volatile boolean active;
    /** The latest status; what the status command and export read while capturing. */
    public static volatile String diagnosticJson = "{\"active\":false}";

    /**
     * Volatile because the packet thread reads trace and relay while the main thread replaces them
     * on start.
     */
    public volatile DiagnosticTrace trace;
    public volatile VpnRelayServer relay;
    /**
     * One thread, so relay tasks run one at a time in the order enqueue accepted them.
     */
    private final ExecutorService packetThread = Executors.newSingleThreadExecutor();
    private final AtomicLong queuedBytes = new AtomicLong();
    private ScheduledExecutorService ticker;
    private NativeTunnel tunnel;
    private ParcelFileDescriptor tun;
    private String game = "";
    private String savedPath = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopCapture();
        } else if (intent != null && !active) {
            // Reached for any non-null intent other than STOP while no capture is active; a start
            // that arrives during a capture is ignored.
            try {
                startCapture(intent.getStringExtra("game"), intent.getStringExtra("savedPath"));
            } catch (Exception e) {
                if (trace != null) {
                    trace.recordException("capture_start", e);
                }
                // stopCapture null-checks each part, so it undoes whatever the failed start had
                // already set up.
                stopCapture();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopCapture();
    }

    @Override
    public void onDestroy() {
        if (active) {
            stopCapture();
        }
        packetThread.shutdownNow();
        super.onDestroy();
    }

    private synchronized void startCapture(String game, String savedPath) throws Exception {
        this.game = game == null ? "" : game;
        this.savedPath = savedPath == null ? "" : savedPath;
        startForeground(2102, notification());
        trace = new DiagnosticTrace(this, this.game);
        NativeTunnel.trace = trace;
        relay = new VpnRelayServer(this, trace, new TunnelCallback(this));
        // Default routes for both families send all IPv4 and IPv6 traffic of the allowed package
        // into the TUN and leave every other app outside it; an unknown or empty package makes
        // addAllowedApplication throw, and onStartCommand then turns that into a stop.
        tun = new Builder()
                .setSession("capture")
                .setMtu(MTU)
                .addAddress(InetAddress.getByName(TUN_IPV4), 32)
                .addAddress(InetAddress.getByName(TUN_IPV6), 128)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addRoute(InetAddress.getByName("::"), 0)
                .addAllowedApplication(this.game)
                .establish();
        // establish returns null when the app is not prepared for VPN, for example after consent
        // was revoked.
        if (tun == null) {
            throw new IllegalStateException("VPN was not established");
        }
        tunnel = new NativeTunnel();
        // tunnelConfig reads the relay's port, so the relay must exist first; a false return is
        // handled the same way as an exception.
        if (!tunnel.TProxyStartService(tunnelConfig(), tun.getFd())) {
            throw new IllegalStateException("Tunnel did not start");
        }
        // Reached only after every step succeeded, so a failed start leaves active false and a
        // later start is not ignored.
        active = true;
        ticker = Executors.newSingleThreadScheduledExecutor();
        // The first status is written at once, then one second after each refresh ends.
        ticker.scheduleWithFixedDelay(this::refresh, 0, 1, TimeUnit.SECONDS);
    }

    /** hev-socks5-tunnel's configuration: the TUN's addresses and the relay as its SOCKS5 server. */
    String tunnelConfig() {
        // The relay's session id and token serve as the SOCKS5 username and password, and its
        // server socket's bound port is the SOCKS5 port on loopback.
        return "tunnel:\n"
                + "  mtu: " + MTU + "\n"
                + "  ipv4: " + TUN_IPV4 + "\n"
                + "  ipv6: '" + TUN_IPV6 + "'\n"
                + "socks5:\n"
                + "  port: " + relay.serverSocket.getLocalPort() + "\n"
                + "  address: 127.0.0.1\n"
                + "  udp: 'udp'\n"
                + "  username: '" + relay.sessionId + "'\n"
                + "  password: '" + relay.authToken + "'\n";
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("capture", "采集", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, "capture")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("正在采集游戏流量")
                .setOngoing(true)
                .build();
    }

    /** Runs a relay task on the packet thread, in order; over the byte bound the packet is dropped. */
    public void enqueue(Runnable task, int bytes) {
        // Reserve first, then check: with 4,194,000 bytes queued, a 500-byte packet gives
        // 4,194,500, which is above 4,194,304, so the reservation is given back and the packet is
        // dropped.
        if (queuedBytes.addAndGet(bytes) > MAX_QUEUED_BYTES) {
            queuedBytes.addAndGet(-bytes);
            trace.incrementCounter("packet_queue_dropped");
            return;
        }
        packetThread.execute(() -> {
            try {
                task.run();
            } finally {
                queuedBytes.addAndGet(-bytes);
            }
        });
    }

    /** Drains the tunnel and writes the status where the status command and export read it. */
    private synchronized void refresh() {
        try {
            NativeTunnel.drain();
            JSONObject tunnelStatus = new JSONObject();
            if (tunnel != null) {
                tunnelStatus = DiagnosticTrace.jsonOf("running", tunnel.TProxyIsRunning(),
                        "stats", new JSONArray(tunnel.TProxyGetStats()));
            }
            JSONObject status = DiagnosticTrace.jsonOf("active", active, "game", game, "tunnel", tunnelStatus,
                    "relay_flows", relay == null ? 0 : relay.flowCount.get(),
                    "details", trace == null ? JSONObject.NULL : trace.toReport());
            String text = status.toString();
            diagnosticJson = text;
            // The copy in the files directory is always written; savedPath, when given, receives
            // the same text.
            write(new File(getFilesDir(), "last-diagnostic.json"), text);
            if (!savedPath.isEmpty()) {
                write(new File(savedPath), text);
            }
        } catch (Exception e) {
            // Failures are recorded rather than thrown because a scheduled executor cancels a
            // periodic task that throws, which would stop all later refreshes.
            if (trace != null) {
                trace.recordException("status_refresh", e);
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void stopCapture() {
        // Read before clearing, so the final refresh below still runs when this call ended an
        // active capture.
        boolean wasActive = active;
        active = false;
        if (ticker != null) {
            ticker.shutdownNow();
        }
        if (tunnel != null) {
            tunnel.TProxyStopService();
        }
        if (relay != null) {
            relay.close();
        }
        if (trace != null) {
            NativeTunnel.drain();
            synchronized (trace) {
                trace.stopped = true;
            }
            if (trace.networkMonitor != null) {
                try {
                    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(trace.networkMonitor);
                } catch (Exception ignored) {
                    // Already unregistered.
                }
            }
        }
        // A failed start can still have built a trace, so it too gets a final status with active
        // false.
        if (wasActive || trace != null) {
            refresh();
        }
        NativeTunnel.trace = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
                // Closing is best effort.
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
