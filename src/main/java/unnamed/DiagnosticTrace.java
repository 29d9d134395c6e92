/*
 * Records one diagnostic session of a capture: device environment, network snapshots refreshed by
 * a ConnectivityManager callback, counters, a bounded event log, and raw packets. Packets are
 * appended as base64 JSON lines to a per-session file in the files directory. Capture code feeds
 * the session through recordPacket, addCounter, addEvent and recordException. toReport flushes the
 * file and assembles all of this state into one JSON object. exportTo zips either that live report
 * or the last persisted one, together with exactly the trace bytes the report declares. The
 * methods that mutate state synchronize on the instance, and the newest trace is published through
 * the static instance field.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.qualavia.capture.CaptureService;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticTrace {
    /**
     * These are caps on the raw trace file. Once either cap is reached, recordPacket drops packets
     * and counts them in omittedRecords rather than throwing.
     */
    private static final int MAX_RECORDS = 20_000;
    private static final long MAX_FILE_BYTES = 16L * 1024 * 1024;
    private static final String TRACE_PREFIX = "diag-packets-";
    /**
     * Holds the latest constructed trace and is set at the end of the constructor. It is volatile
     * so that exportTo, running on another thread, reads the current trace.
     */
    public static volatile DiagnosticTrace instance;

    public final File traceFile;
    public final long startElapsedMs = SystemClock.elapsedRealtime();
    public final long startWallTimeMs = System.currentTimeMillis();
    public final ConnectivityManager connectivityManager;
    /**
     * These collections and the mutable fields below are changed by synchronized methods, so they
     * are guarded by this object's monitor.
     */
    public final LinkedHashMap<String, Long> counters = new LinkedHashMap<>();
    public final LinkedHashMap<String, JSONObject> destinations = new LinkedHashMap<>();
    /**
     * Holds at most 128 events; addEvent evicts the oldest event first.
     */
    public final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    public final JSONArray dnsLog = new JSONArray();
    public BufferedOutputStream traceStream;
    /**
     * These count the records and UTF-8 bytes actually written to the trace file, and are checked
     * against MAX_RECORDS and MAX_FILE_BYTES.
     */
    public long fileRecords;
    public long fileBytes;
    /**
     * Counts packets that were not written because of a cap, a missing stream or a write failure.
     * Any nonzero value marks the report as truncated.
     */
    public long omittedRecords;
    public long eventsOmitted;
    public long packetCount;
    public long packetBytes;
    public long firstPacketMs = -1;
    public long lastPacketMs = -1;
    public String lastError = "";
    public JSONObject networkBefore = new JSONObject();
    public JSONObject networkCurrent = new JSONObject();
    public final NetworkMonitorCallback networkMonitor;
    public JSONObject environment = new JSONObject();
    public boolean stopped;

    public DiagnosticTrace(Context context, String gamePackage) {
        // A random UUID gives each session a fresh name made of lowercase hex and hyphens, which
        // is the form newRawTraceInput accepts.
        traceFile = new File(context.getFilesDir(), TRACE_PREFIX + UUID.randomUUID() + ".jsonl");
        try {
            // If opening the file fails, traceStream stays null and every packet recorded later is
            // counted as omitted.
            traceStream = new BufferedOutputStream(new FileOutputStream(traceFile), 65536);
            // Delete old trace files, keeping only the new one.
            File[] files = context.getFilesDir().listFiles(new TraceFileFilter());
            if (files != null) {
                for (File file : files) {
                    // Only files other than the new trace are deleted. A failed delete is logged
                    // as an event and does not stop construction.
                    if (!file.equals(traceFile) && !file.delete()) {
                        addEvent("old_trace_cleanup_failed", jsonOf("file", file.getName()));
                    }
                }
            }
        } catch (Exception e) {
            lastError = e.toString();
            addEvent("raw_trace_open_failed", exceptionJson(e));
        }
        environment = jsonOf("manufacturer", Build.MANUFACTURER, "model", Build.MODEL,
                "android_release", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT,
                "abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)),
                "helper_uid", android.os.Process.myUid(), "helper_package", context.getPackageName(),
                "game", CaptureHelper.describePackage(context, gamePackage),
                "app_list_permission", CaptureHelper.getInstalledAppsPermissionInfo(context));
        addEvent("capture_requested", jsonOf("gateway_mode", "automatic", "configured_hosts", ""));
        // connectivityManager must be set before networkSnapshot runs. Without it, the snapshot
        // would catch the null dereference and hold only an error.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both snapshots start out equal; only networkCurrent is replaced later, by
        // onNetworkChanged.
        networkBefore = networkCurrent = networkSnapshot();
        NetworkMonitorCallback callback = null;
        try {
            callback = new NetworkMonitorCallback(0, this);
            // The default request excludes networks such as VPNs. Clearing its capabilities widens
            // the request so those networks are reported too.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().clearCapabilities().build(), callback);
        } catch (Exception e) {
            addEvent("network_monitor_failed", exceptionJson(e));
            // If registration fails, networkMonitor stays null. Tracing still works, but
            // networkCurrent keeps its first snapshot.
            callback = null;
        }
        networkMonitor = callback;
        // Published last, so any reader of instance sees a fully built trace.
        instance = this;
    }

    /**
     * The exception message may be null, which jsonOf stores as JSON null.
     */
    public static JSONObject exceptionJson(Throwable error) {
        return jsonOf("class", error.getClass().getName(), "message", error.getMessage(),
                "stack", Log.getStackTraceString(error));
    }

    /**
     * The report source must parse as a JSON object; otherwise JSONException propagates before
     * anything is written to output.
     */
    public static void exportTo(Context context, OutputStream output) throws IOException, JSONException {
        // Use the live status while capturing; otherwise the last persisted diagnostic.
        String source = CaptureService.diagnosticJson;
        // The stored last-diagnostic.json replaces the static string only while capture is
        // inactive. If the file is absent, the static string is used as it is.
        if (!CaptureService.active) {
            File status = new File(context.getFilesDir(), "last-diagnostic.json");
            if (status.isFile()) {
                source = new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8);
            }
        }
        JSONObject report = new JSONObject(source);
        putJson(report, "exporter_version", "0.1.9");
        File gameCheck = new File(context.getFilesDir(), "last-game-check.json");
        JSONObject persistedGameCheck;
        // Any failure here, such as a missing file or content that is not a JSON object, yields
        // the status not_checked.
        try {
            persistedGameCheck = new JSONObject(new String(Files.readAllBytes(gameCheck.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            persistedGameCheck = jsonOf("status", "not_checked");
        }
        putJson(report, "game_check", persistedGameCheck);
        putJson(report, "runtime_service_active_at_export", CaptureService.active);
        // True only when the persisted report's active flag is true and the service is not running
        // now.
        putJson(report, "capture_appears_interrupted", !CaptureService.active && report.optBoolean("active"));
        DiagnosticTrace current = instance;
        // Live details replace the persisted ones only when the service is active and a trace has
        // been published.
        if (CaptureService.active && current != null) {
            putJson(report, "details", current.toReport());
            putJson(report, "exported_while_active", true);
        }

        JSONObject details = report.optJSONObject("details");
        JSONObject raw = details == null ? null : details.optJSONObject("raw_capture");
        // The raw input is opened before report.json is written. newRawTraceInput adds
        // exported_bytes and export_file_available to the raw_capture object inside the report, so
        // the written report includes them.
        try (InputStream rawInput = raw == null ? null : newRawTraceInput(context, raw, report)) {
            // Closing the zip also closes output.
            try (ZipOutputStream zip = new ZipOutputStream(output)) {
                zip.putNextEntry(new ZipEntry("report.json"));
                zip.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("packets.jsonl"));
                byte[] buffer = new byte[32 * 1024];
                // Copies exactly exported_bytes rather than the whole file. With 70000 bytes, the
                // reads take 32768, 32768 and then 4464 bytes.
                long remaining = rawInput == null ? 0 : raw.getLong("exported_bytes");
                while (rawInput != null && remaining > 0) {
                    int read = rawInput.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new EOFException("Incomplete diagnostic trace");
                    }
                    zip.write(buffer, 0, read);
                    remaining -= read;
                }
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(("蓝色星原小助手 0.1.9 测试排查包\n"
                        + "report.json：环境、路由、DNS、分类计数、协议阶段、事件及异常。\n"
                        + "packets.jsonl：四个方向的原始包，data_base64 为原始字节。tun_in/tun_out 为 IP 包；server_in/server_out 为 UDP 数据。\n"
                        + "该文件可能包含登录凭证和账号信息，只在本机保存，由用户手动导出。加密的原始包仍保持加密，不单独导出密钥。\n"
                        + "原始日志最多 16 MiB / 20000 条，达到上限只停止记录，不停止采集；报告会标明截断。每次采集替换上次调试日志。\n"
                        + "仅记录所选游戏的流量。0 个 TUN 包时请检查游戏选择、应用权限和 VPN 是否被其他工具替换。\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * Returns null when the file is missing; exportTo then writes an empty packets.jsonl entry.
     */
    private static InputStream newRawTraceInput(Context context, JSONObject raw, JSONObject report) throws IOException, JSONException {
        String name = raw.getString("file");
        // Reject names that are not trace files in the files directory.
        if (!name.matches("diag-packets-[a-f0-9-]+\\.jsonl")) {
            throw new IOException("Invalid diagnostic file");
        }
        File file = new File(context.getFilesDir(), name);
        InputStream input = file.isFile() ? new FileInputStream(file) : null;
        // Capping at file.length() keeps the copy loop within the file, and capping at bytes
        // leaves later appends out of the export. For example, a report of 5000 bytes with a
        // 6000-byte file exports 5000 bytes.
        putJson(raw, "exported_bytes", input == null ? 0 : Math.min(raw.getLong("bytes"), file.length()));
        putJson(raw, "export_file_available", input != null);
        return input;
    }

    /**
     * Takes alternating keys and values, so jsonOf("a", 1) gives {"a":1}. An odd number of
     * arguments throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps
     * its last value.
     */
    public static JSONObject jsonOf(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            putJson(object, String.valueOf(values[i]), values[i + 1]);
        }
        return object;
    }

    /**
     * Null becomes JSONObject.NULL because put with a null value removes the key instead of
     * storing it. The checked JSONException is rethrown unchecked so callers need not declare it.
     */
    public static void putJson(JSONObject object, String name, Object value) {
        try {
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing counter starts at value, so calling addCounter(3, "x") twice gives 6. Note that
     * the value comes first and the name second.
     */
    public final synchronized void addCounter(long value, String name) {
        Long current = counters.get(name);
        counters.put(name, current == null ? value : current + value);
    }

    /**
     * Measured with elapsedRealtime, which wall-clock changes do not affect, unlike
     * startWallTimeMs.
     */
    public final long elapsedMs() {
        return Math.max(0, SystemClock.elapsedRealtime() - startElapsedMs);
    }

    public final synchronized void recordException(String phase, Throwable error) {
        addEvent("exception", jsonOf("stage", phase, "exception", exceptionJson(error)));
    }

    public final synchronized void addEvent(String kind, JSONObject detail) {
        // After 130 events, the deque holds the newest 128 and eventsOmitted is 2.
        if (events.size() >= 128) {
            events.removeFirst();
            eventsOmitted++;
        }
        events.addLast(jsonOf("elapsed_ms", elapsedMs(), "code", kind, "details", detail));
    }

    /**
     * A flush failure is recorded but, unlike a write failure, leaves the stream open for later
     * packets.
     */
    public final synchronized void flushTrace() {
        try {
            if (traceStream != null) {
                traceStream.flush();
            }
        } catch (Exception e) {
            lastError = e.toString();
            addEvent("raw_trace_flush_failed", exceptionJson(e));
        }
    }

    public final synchronized void incrementCounter(String name) {
        addCounter(1, name);
    }

    /**
     * The snapshot is taken before entering the lock, so the ConnectivityManager queries do not
     * hold this monitor. Changes that arrive after stopped is set are dropped.
     */
    public final void onNetworkChanged(String event, Network network) {
        JSONObject snapshot = networkSnapshot();
        synchronized (this) {
            if (!stopped) {
                networkCurrent = snapshot;
                addEvent(event, jsonOf("network", network.toString(), "snapshot", snapshot));
            }
        }
    }

    /**
     * An error anywhere replaces the whole result with an error object; no partial network list is
     * returned.
     */
    public final JSONObject networkSnapshot() {
        JSONObject result = new JSONObject();
        try {
            Network active = connectivityManager.getActiveNetwork();
            JSONArray networks = new JSONArray();
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                LinkProperties link = connectivityManager.getLinkProperties(network);
                JSONArray transports = new JSONArray();
                JSONArray dns = new JSONArray();
                JSONArray routes = new JSONArray();
                JSONArray addresses = new JSONArray();
                if (capabilities != null) {
                    // Only these four transports are named; a network with other transports gets
                    // an empty list.
                    int[] transportTypes = new int[]{NetworkCapabilities.TRANSPORT_WIFI,
                            NetworkCapabilities.TRANSPORT_CELLULAR,
                            NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_ETHERNET};
                    String[] names = new String[]{"wifi", "cellular", "vpn", "ethernet"};
                    for (int i = 0; i < transportTypes.length; i++) {
                        if (capabilities.hasTransport(transportTypes[i])) {
                            transports.put(names[i]);
                        }
                    }
                }
                if (link != null) {
                    for (InetAddress server : link.getDnsServers()) {
                        dns.put(server.getHostAddress());
                    }
                    for (RouteInfo route : link.getRoutes()) {
                        routes.put(jsonOf("destination", route.getDestination().toString(),
                                "gateway", route.getGateway() == null ? JSONObject.NULL : route.getGateway().getHostAddress(),
                                "interface", route.getInterface()));
                    }
                    for (LinkAddress address : link.getLinkAddresses()) {
                        addresses.put(address.toString());
                    }
                }
                // The capability flags read false, and the interface reads null, when no
                // capabilities or link properties were returned. private_dns is null below Android
                // 9.
                networks.put(jsonOf("id", network.toString(), "active", network.equals(active),
                        "transports", transports,
                        "internet", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        "validated", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        "interface", link == null ? JSONObject.NULL : link.getInterfaceName(),
                        "mtu", link == null ? 0 : link.getMtu(),
                        "dns_servers", dns, "routes", routes, "link_addresses", addresses,
                        "private_dns", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && link != null ? link.isPrivateDnsActive() : JSONObject.NULL));
            }
            result = jsonOf("active_network", active == null ? JSONObject.NULL : active.toString(),
                    "networks", networks, "observed_elapsed_ms", elapsedMs());
        } catch (Exception e) {
            result = jsonOf("error", exceptionJson(e));
        }
        return result;
    }

    /**
     * Written lines may stay in the 64 KiB buffer until flushTrace runs; toReport calls
     * flushTrace.
     */
    public final synchronized void recordPacket(String direction, int flow, byte[] data, int length, JSONObject metadata) {
        if (stopped) {
            return;
        }
        // Base64 grows the data by about 4/3, and 1024 bytes are allowed for the JSON fields. A
        // 1500-byte packet is therefore estimated at 2000 + 1024 = 3024 bytes.
        long estimatedBytes = 4L * length / 3 + 1024;
        // The cap check uses the estimate, while fileBytes then grows by the actual length of the
        // encoded line.
        if (traceStream == null || fileRecords >= MAX_RECORDS || fileBytes + estimatedBytes > MAX_FILE_BYTES) {
            omittedRecords++;
            return;
        }
        try {
            JSONObject record = jsonOf("index", fileRecords, "elapsed_ms", elapsedMs(),
                    "direction", direction, "flow", flow, "length", length,
                    "metadata", metadata, "data_base64", Base64.encodeToString(data, 0, length, Base64.NO_WRAP));
            byte[] bytes = (record.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            traceStream.write(bytes);
            fileBytes += bytes.length;
            fileRecords++;
        } catch (Exception e) {
            lastError = e.toString();
            omittedRecords++;
            // After a write failure the stream is closed and set to null. Every later packet is
            // then counted as omitted and is not retried.
            try {
                traceStream.close();
            } catch (Exception ignored) {
            }
            traceStream = null;
            addEvent("raw_trace_write_failed", exceptionJson(e));
        }
    }

    /**
     * Flushes first, so the file on disk holds at least the bytes value this report declares,
     * which is the amount exportTo copies.
     */
    public final synchronized JSONObject toReport() {
        flushTrace();
        return jsonOf("schema_version", 2, "session_started_unix_ms", startWallTimeMs,
                "snapshot_elapsed_ms", elapsedMs(), "environment", environment, "dns", dnsLog,
            "network_before", networkBefore, "network_current", networkCurrent, "tun", jsonOf(
            "packets", packetCount, "bytes", packetBytes, "first_packet_ms", firstPacketMs,
            "last_packet_ms", lastPacketMs, "counters", new JSONObject(counters),
            "destinations", new JSONArray(destinations.values())),
                "events", new JSONArray(events), "events_omitted", eventsOmitted,
                "raw_capture", jsonOf("enabled", true, "contains_sensitive_data", true,
                        "format", "jsonl/base64", "file", traceFile.getName(), "records", fileRecords,
                        "bytes", fileBytes, "max_bytes", MAX_FILE_BYTES, "max_records", MAX_RECORDS,
                        "omitted_records", omittedRecords, "truncated", omittedRecords > 0,
                        "error", lastError,
                        "scope", "Selected application only; full IPv4/IPv6 routes, TCP/UDP relay, automatic protocol discovery. Other apps excluded.",
                        "credentials", "Original wire data retained without redaction; encrypted wire data remains encrypted. No separate key or decrypted credential dump."));
    }
}
