package com.qualavia.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.tauri.plugin.JSObject;

import com.qualavia.host.HostRuntime;
import com.qualavia.host.ShadowTunBuilder;
import com.qualavia.host.TunDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String GAME = "com.manjuu.promilia";
    private HostRuntime host;
    private File saved;

    @Before
    public void startCapture() throws Exception {
        host = new HostRuntime();
        HostRuntime.installApp(GAME, "蓝色星原", 10124);
        host.activity.getSharedPreferences("capture-game", 0).edit().putString("package", GAME).commit();
        saved = File.createTempFile("status", ".json");
        HostRuntime.Result started = host.start("startCapture",
                new JSObject().put("uid", 10124).put("savedPath", saved.getPath()));
        host.await(started);
        ShadowVpnService.setPrepareResult(null);
        host.plugin.handleActivityResult(Activity.RESULT_OK, null);
        host.await(started);
        assertTrue(started.value.getBoolean("starting"));
        host.pass(200);
    }

    @After
    public void stopCapture() throws Exception {
        host.call("stopCapture", null);
        host.pass(100);
    }

    private JSONObject status() throws Exception {
        host.pass(1200);
        return host.call("captureStatus", null).value;
    }

    @Test
    public void startsForTheGameAndStops() throws Exception {
        JSONObject status = status();
        assertTrue(status.getBoolean("active"));
        assertTrue(status.getJSONObject("tunnel").getBoolean("running"));
        assertEquals(GAME, status.getString("game"));
        assertEquals(GAME, ShadowTunBuilder.allowedApplications.get(0));
        CaptureService service = host.captureService();
        String config = service.tunnelConfig();
        assertTrue(config.contains("  port: " + service.relay.serverSocket.getLocalPort() + "\n"));
        assertTrue(config.contains("  username: '" + service.relay.sessionId + "'\n"));
        assertTrue(config.contains("  password: '" + service.relay.authToken + "'\n"));
        assertTrue(config.contains("  udp: 'udp'\n"));
        File last = new File(host.activity.getFilesDir(), "last-diagnostic.json");
        assertTrue(new JSONObject(new String(Files.readAllBytes(last.toPath()), StandardCharsets.UTF_8)).getBoolean("active"));

        host.call("stopCapture", null);
        host.pass(200);
        assertFalse(CaptureService.active);
        JSONObject stopped = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertFalse(stopped.getBoolean("active"));
        assertFalse(stopped.getJSONObject("tunnel").getBoolean("running"));
    }

    @Test
    public void classifiesTunPacketsIntoTheTrace() throws Exception {
        TunDevice.write("4500001c00000000401100000a000001cb00710504d2003500080000");
        TunDevice.write("6000000000081140fc00000000000000000000000000000120010db800000000000000000000000104d2003500080000");
        TunDevice.write("4500001c00002000401100000a000001cb00710504d2003500080000");
        TunDevice.write("45000010");
        JSONObject tun = status().getJSONObject("details").getJSONObject("tun");
        assertEquals(4, tun.getInt("packets"));
        JSONObject counters = tun.getJSONObject("counters");
        assertEquals(2, counters.getInt("accepted_udp"));
        assertEquals(1, counters.getInt("ipv4_fragment"));
        assertEquals(1, counters.getInt("malformed_ip"));
        assertEquals(1, counters.getInt("ip_v6"));
        assertEquals("203.0.113.5", tun.getJSONArray("destinations").getJSONObject(0).getString("address"));
        assertEquals(53, tun.getJSONArray("destinations").getJSONObject(0).getInt("port"));
        File trace = new File(host.activity.getFilesDir(), host.captureService().trace.traceFile.getName());
        assertEquals(4, Files.readAllLines(trace.toPath()).size());
    }

    @Test
    public void relaysTcpToAnEchoServerAndRefusesAWrongPassword() throws Exception {
        CaptureService service = host.captureService();
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket client = echo.accept()) {
                    client.getOutputStream().write(client.getInputStream().readNBytes(5));
                } catch (Exception ignored) {
                }
            });
            server.start();
            try (Socket socks = new Socket(InetAddress.getLoopbackAddress(), service.relay.serverSocket.getLocalPort())) {
                DataInputStream in = new DataInputStream(socks.getInputStream());
                OutputStream out = socks.getOutputStream();
                authenticate(in, out, service.relay.authToken, 0);
                out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()});
                byte[] reply = new byte[10];
                in.readFully(reply);
                assertEquals(0, reply[1]);
                out.write("hello".getBytes(StandardCharsets.US_ASCII));
                byte[] echoed = new byte[5];
                in.readFully(echoed);
                assertEquals("hello", new String(echoed, StandardCharsets.US_ASCII));
            }
            server.join(5000);
        }
        try (Socket socks = new Socket(InetAddress.getLoopbackAddress(), service.relay.serverSocket.getLocalPort())) {
            authenticate(new DataInputStream(socks.getInputStream()), socks.getOutputStream(), "wrong", 1);
        }
        JSONObject counters = status().getJSONObject("details").getJSONObject("tun").getJSONObject("counters");
        assertEquals(1, counters.getInt("tcp_connections"));
        assertEquals(1, counters.getInt("proxy_auth_rejected"));
    }

    @Test
    public void relaysUdpThroughTheServiceQueue() throws Exception {
        CaptureService service = host.captureService();
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             Socket control = new Socket(InetAddress.getLoopbackAddress(), service.relay.serverSocket.getLocalPort());
             DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                    echo.receive(packet);
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            server.start();
            DataInputStream in = new DataInputStream(control.getInputStream());
            OutputStream out = control.getOutputStream();
            authenticate(in, out, service.relay.authToken, 0);
            out.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            int relayPort = ((reply[8] & 0xff) << 8) | (reply[9] & 0xff);
            byte[] request = {0, 0, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort(), 'p', 'i', 'n', 'g'};
            client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), relayPort));
            client.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            client.receive(answer);
            byte[] body = new byte[answer.getLength()];
            System.arraycopy(answer.getData(), 0, body, 0, body.length);
            assertArrayEquals(request, body);
            server.join(5000);
        }
        JSONObject counters = status().getJSONObject("details").getJSONObject("tun").getJSONObject("counters");
        assertEquals(1, counters.getInt("server_sent_packets"));
        assertEquals(1, counters.getInt("server_received_packets"));
    }

    @Test
    public void exportsAZipThroughThePlugin() throws Exception {
        TunDevice.write("4500001c00000000401100000a000001cb00710504d2003500080000");
        status();
        File zip = File.createTempFile("diagnostics", ".zip");
        HostRuntime.Result exported = host.call("exportDiagnostics", new JSObject().put("uri", "file://" + zip.getPath()));
        assertEquals(null, exported.error);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        JSONObject report = new JSONObject(entries.get("report.json"));
        assertEquals(GAME, report.getJSONObject("game_check").getString("selected_package"));
        assertTrue(report.getJSONObject("details").getJSONObject("raw_capture").getBoolean("export_file_available"));
        assertEquals(1, entries.get("packets.jsonl").split("\n").length);
        assertTrue(entries.get("packets.jsonl").contains("\"direction\":\"tun_in\""));
        assertTrue(entries.containsKey("README.txt"));
    }

    private void authenticate(DataInputStream in, OutputStream out, String password, int expected) throws Exception {
        out.write(new byte[]{5, 1, 2});
        assertEquals(5, in.readUnsignedByte());
        assertEquals(2, in.readUnsignedByte());
        String user = host.captureService().relay.sessionId;
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        auth.write(1);
        auth.write(user.length());
        auth.write(user.getBytes(StandardCharsets.US_ASCII));
        auth.write(password.length());
        auth.write(password.getBytes(StandardCharsets.US_ASCII));
        out.write(auth.toByteArray());
        assertEquals(1, in.readUnsignedByte());
        assertEquals(expected, in.readUnsignedByte());
    }

}
