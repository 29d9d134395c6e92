/*
 * Runs one of ten background or UI jobs chosen by an integer kind, reading its inputs from four
 * untyped Object slots whose meaning depends on that kind. The jobs cover update checks and
 * downloads, plugin calls, a list prompt, link commands, relaying TCP and SOCKS5 UDP traffic into
 * a capture service, traced work that reports an Operation state, and rescheduling WorkManager
 * work. Kind 8 can post a new kind 9 runnable to the UI thread, and that runnable lands in the
 * default branch. The default branch and kind 8 share the update manager's cancelled flag, which
 * the "sync" command sets. Any Throwable escaping run() is rethrown unchanged, without being
 * wrapped.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import androidx.tracing.Trace;
import androidx.work.Configuration;
import androidx.work.Operation;
import androidx.work.Tracer;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.qualavia.capture.CaptureService;
import com.qualavia.capture.ExamplePlugin;
import com.qualavia.capture.FlowPacket;
import com.qualavia.capture.StartArgs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value not matched by a case, such as 9, runs the default
     * update-download branch.
     */
    public final int kind;
    /**
     * Untyped argument slots; each branch casts them to the types it needs, so a caller must fill
     * them in the layout that kind expects or run() throws ClassCastException.
     */
    public final Object first, second, third, fourth;

    /**
     * General constructor that stores the slots in the order given; it is used for kinds whose
     * slot layout is already positional.
     */
    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Builds a kind 6 traced job; owner is not stored, and the four slots become label, work,
     * state publisher and completer.
     */
    public TaskRunnable(Tracer owner, String label, Function0 task, StatePublisher listener,
            ResultCompleter callback) {
        this.kind = 6;
        this.first = label;
        this.second = task;
        this.third = listener;
        this.fourth = callback;
    }

    /**
     * Builds a kind 1 start job; note that args goes to the third slot and invoke to the fourth,
     * matching how case 1 reads them.
     */
    public TaskRunnable(ExamplePlugin owner, JSONObject update, Invoke invoke, StartArgs args) {
        this.kind = 1;
        this.first = owner;
        this.second = update;
        this.fourth = invoke;
        this.third = args;
    }

    /**
     * Maps owner, data, request and invoke to first, second, third and fourth; case 8 posts kind 9
     * through this constructor, so the default branch finds the request JSON in the third slot.
     */
    public TaskRunnable(Object owner, Invoke invoke, Object data, JSONObject request, int kind) {
        this.kind = kind;
        this.first = owner;
        this.fourth = invoke;
        this.second = data;
        this.third = request;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                default: {
                    UpdateBridge self = (UpdateBridge) first;
                    JSONObject info = (JSONObject) second;
                    Invoke invoke = (Invoke) fourth;
                    boolean automatic = ((JSONObject) third).optBoolean("automatic");
                    // Refuses to start while the manager's cancelled flag is set (the "sync"
                    // command sets it from its "active" flag) or while a capture is running.
                    if (self.getManager().cancelled || CaptureService.active) {
                        invoke.reject("\u8bf7\u7b49\u5f85\u89c2\u6d4b\u8bb0\u5f55\u8bfb\u53d6\u548c\u540c\u6b65\u5b8c\u6210");
                        return;
                    }
                    // A "redirect" update mode hands the download URL to the bridge instead of
                    // downloading in the app.
                    if (StringEquals.equals(info.getString("update_mode"), "redirect")) {
                        self.redirectToDownload(invoke, info.getString("download_url"));
                        return;
                    }
                    // Automatic checks never download over a non-Wi-Fi network; they resolve with
                    // no result so the caller sees success.
                    if (automatic && !self.getManager().isOnWifi()) {
                        invoke.resolve();
                        return;
                    }
                    UpdateDownload download = new UpdateDownload(self, info, automatic, invoke);
                    // Manual requests on Wi-Fi start at once; off Wi-Fi they fall through to a
                    // confirmation dialog that starts the same download object only if the user
                    // agrees.
                    if (self.getManager().isOnWifi()) {
                        download.start();
                        return;
                    }
                    // Integer division by 1048576 truncates, so 52428800 bytes shows as 50 and
                    // anything under one mebibyte shows as 0.
                    long sizeMb = info.getJSONObject("latest").getLong("package_size") / 1048576L;
                    // Cancel and back-out both go to listeners holding the invoke, so the call is
                    // settled whichever way the dialog closes; the continue button holds the
                    // prepared download.
                    new AlertDialog.Builder(self.activity)
                            .setMessage("\u5b89\u88c5\u5305 " + sizeMb + " MB\uff0c\u5f53\u524d\u672a\u4f7f\u7528 Wi-Fi\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                            .setNegativeButton("\u53d6\u6d88", new DialogClickListener(1, invoke))
                            .setPositiveButton("\u7ee7\u7eed\u4e0b\u8f7d", new DialogClickListener(2, download))
                            .setOnCancelListener(new DialogCancelListener(1, invoke))
                            .show();
                    break;
                }
                case 0: {
                    ExamplePlugin.handleUri((ExamplePlugin) first, (UriArgs) second, (Uri) third, (Invoke) fourth);
                    break;
                }
                case 1: {
                    ExamplePlugin.handleStart((ExamplePlugin) first, (JSONObject) second, (Invoke) fourth,
                            (StartArgs) third);
                    break;
                }
                case 2: {
                    Activity activity = (Activity) first;
                    ArrayList items = (ArrayList) second;
                    ArrayList fallbackItems = (ArrayList) third;
                    ListPromptCallback callback = (ListPromptCallback) fourth;
                    // When the fallback list is empty, the main list is passed twice and the flag
                    // is false; otherwise the fallback list is shown with the flag true.
                    ListPrompt.show(activity, items,
                            fallbackItems.isEmpty() ? items : fallbackItems,
                            !fallbackItems.isEmpty(),
                            callback);
                    break;
                }
                case 3: {
                    String command = (String) first;
                    LinkApiClient bridge = (LinkApiClient) second;
                    Invoke invoke = (Invoke) fourth;
                    try {
                        JSObject result = new JSObject();
                        // Each command either fills result or throws; every exception, including
                        // the explicit ones below, ends in the single generic rejection.
                        switch (command) {
                            case "device": {
                                result.put("deviceId", bridge.getDeviceInfo().deviceId)
                                        .put("deviceName", TextUtil.truncate(100, Build.MANUFACTURER + " " + Build.MODEL))
                                        .put("clientVersion", bridge.getDeviceInfo().versionCode);
                                break;
                            }
                            case "request": {
                                // The third slot is wrapped with JSONObject.wrap and cast, so it
                                // must already be a map or JSONObject, or the cast throws and the
                                // call is rejected.
                                result = bridge.proxyRequest((JSONObject) JSONObject.wrap(third));
                                break;
                            }
                            case "load": {
                                JSONObject loaded = bridge.loadSession();
                                // A missing session resolves as a JSON null value; otherwise only
                                // account and bindingId are copied out.
                                result.put("value", loaded == null ? JSONObject.NULL
                                        : new JSONObject().put("account", loaded.getJSONObject("account"))
                                        .put("bindingId", loaded.getString("bindingId")));
                                break;
                            }
                            case "save": {
                                // Only a null or JSON null argument is accepted, so "save" can
                                // only clear the stored session, never write one.
                                if (third != null && !third.equals(JSONObject.NULL))
                                    throw new IllegalStateException("\u7f51\u9875\u4e0d\u80fd\u5199\u5165\u5173\u8054\u51ed\u8bc1");
                                bridge.saveSession(null);
                                break;
                            }
                            default: {
                                throw new IllegalStateException("\u5173\u8054\u64cd\u4f5c\u65e0\u6548");
                            }
                        }
                        invoke.resolve(result);
                    } catch (Exception ignored) {
                        invoke.reject("\u5173\u8054\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\uff1b\u82e5\u6301\u7eed\u5931\u8d25\u8bf7\u91cd\u65b0\u5173\u8054");
                    }
                    break;
                }
                case 4: {
                    VpnRelayServer owner = (VpnRelayServer) first;
                    Socket tcpSocket = (Socket) second;
                    OutputStream tunnelOutput = (OutputStream) third;
                    Socket udpControlSocket = (Socket) fourth;
                    try {
                        InputStream tcpInput = tcpSocket.getInputStream();
                        // Copies the socket's input into the tunnel output in chunks of up to
                        // 32768 bytes until end of stream or the owner closes.
                        byte[] buffer = new byte[32768];
                        while (!owner.closed) {
                            int length = tcpInput.read(buffer);
                            if (length == -1) break;
                            tunnelOutput.write(buffer, 0, length);
                            owner.stats.addCounter(length, "tcp_received_bytes");
                        }
                        // On a normal end of stream, only the output side of the control socket is
                        // shut down; on error the whole socket is closed instead.
                        udpControlSocket.shutdownOutput();
                    } catch (Exception error) {
                        // A read failure after shutdown is expected and not counted.
                        if (!owner.closed) owner.stats.incrementCounter("tcp_read_ended");
                        owner.closeQuietly(udpControlSocket);
                    }
                    break;
                }
                case 5: {
                    VpnRelayServer owner = (VpnRelayServer) first;
                    DatagramSocket relaySocket = (DatagramSocket) second;
                    ConcurrentHashMap<String, UdpFlow> flowByDestination = (ConcurrentHashMap<String, UdpFlow>) third;
                    Socket udpControlSocket = (Socket) fourth;
                    InetSocketAddress client = null;
                    // One 65535-byte buffer is reused for every receive, which is why each payload
                    // is copied out below before being queued.
                    byte[] datagramBuffer = new byte[65535];
                    try {
                        while (!owner.closed && !relaySocket.isClosed()) {
                            DatagramPacket packet = new DatagramPacket(datagramBuffer, datagramBuffer.length);
                            relaySocket.receive(packet);
                            InetSocketAddress peer = (InetSocketAddress) packet.getSocketAddress();
                            // The first loopback sender becomes the only client; datagrams from
                            // non-loopback addresses or any later different peer are silently
                            // dropped.
                            if (!peer.getAddress().isLoopbackAddress() || (client != null && !client.equals(peer))) {
                                continue;
                            }
                            client = peer;
                            DataInputStream datagramInput = new DataInputStream(new ByteArrayInputStream(
                                    packet.getData(), packet.getOffset(), packet.getLength()));
                            // SOCKS5 UDP header: the reserved word and the fragment number must both be zero.
                            if (datagramInput.readUnsignedShort() != 0 || datagramInput.readUnsignedByte() != 0) {
                                owner.stats.incrementCounter("socks_udp_fragment_rejected");
                                continue;
                            }
                            // After the three header bytes, the destination address is parsed;
                            // whatever bytes remain are the payload.
                            InetSocketAddress destination = VpnRelayServer.readAddress(datagramInput);
                            String destinationKey = destination.toString();
                            // Flows are keyed by the destination's string form, so repeated
                            // packets to one destination reuse one flow id and one reader task.
                            UdpFlow flow = flowByDestination.get(destinationKey);
                            if (flow == null) {
                                // The cap checks the owner's flow table shared by all
                                // associations; reaching 128 throws, which ends this whole
                                // association loop and closes its control socket.
                                if (owner.udpFlows.size() >= 128) throw new IOException("Too many UDP destinations");
                                int flowId = owner.nextFlowId.getAndIncrement();
                                flow = new UdpFlow(owner, flowId, destination, relaySocket, client);
                                flowByDestination.put(destinationKey, flow);
                                owner.udpFlows.put(flowId, flow);
                                owner.stats.addEvent("udp_flow_open", DiagnosticTrace.jsonOf(
                                        "flow", flowId, "destination", VpnRelayServer.addressJson(destination)));
                                owner.stats.incrementCounter("udp_flows");
                                // Each new flow gets its own kind 6 pair task on the owner's
                                // executor, started after the flow is registered in both maps.
                                owner.executor.execute(new PairTaskRunnable(6, owner, flow));
                            }
                            // available() on a byte-array stream is the exact count of unread
                            // bytes, so readFully copies the whole remaining payload.
                            int available = datagramInput.available();
                            byte[] payload = new byte[available];
                            datagramInput.readFully(payload);
                            TunnelCallback callback = owner.callback;
                            CaptureService service = callback.service;
                            service.enqueue(new FlowPacket(callback, flow.flowId, false, payload), available);
                        }
                    } catch (Exception error) {
                        // Errors caused by shutdown are not recorded; only failures while still
                        // open are.
                        if (!owner.closed && !relaySocket.isClosed()) {
                            owner.stats.recordException("udp_association", error);
                        }
                    } finally {
                        // Closing the control socket in finally ties its lifetime to this receive
                        // loop however the loop ends.
                        owner.closeQuietly(udpControlSocket);
                    }
                    break;
                }
                case 6: {
                    String label = (String) first;
                    Function0 work = (Function0) second;
                    StatePublisher deferredResult = (StatePublisher) third;
                    ResultCompleter callback = (ResultCompleter) fourth;
                    // Tracing is sampled once so endSection runs only if beginSection did, even if
                    // tracing is toggled during the work.
                    boolean tracing = Trace.isEnabled();
                    try {
                        if (tracing) {
                            Trace.beginSection(label);
                        }
                        try {
                            work.invoke();
                            Operation.State.SUCCESS result = Operation.SUCCESS;
                            // On success the same SUCCESS state is published and passed to the
                            // completer; on any Throwable a FAILURE state carrying it is published
                            // and the completer fails.
                            deferredResult.publish(result);
                            callback.complete(result);
                        } catch (Throwable error) {
                            deferredResult.publish(new Operation.State.FAILURE(error));
                            callback.fail(error);
                        }
                        break;
                    } finally {
                        if (tracing) Trace.endSection();
                    }
                }
                case 7: {
                    List<Scheduler> schedulers = (List<Scheduler>) first;
                    WorkGenerationalId workId = (WorkGenerationalId) second;
                    Configuration configuration = (Configuration) third;
                    WorkDatabase database = (WorkDatabase) fourth;
                    for (Scheduler scheduler : schedulers) {
                        // Every scheduler cancels this work before all of it is rescheduled.
                        scheduler.cancel(workId.getWorkSpecId());
                    }
                    // Cancellation runs on every scheduler before scheduling, so each scheduler
                    // drops this work spec before all eligible work is handed out again.
                    Schedulers.schedule(configuration, database, schedulers);
                    break;
                }
                case 8: {
                    String command = (String) first;
                    Invoke invoke = (Invoke) fourth;
                    UpdateBridge self = (UpdateBridge) second;
                    JSONObject params = (JSONObject) third;
                    try {
                        switch (command) {
                            case "state": {
                                invoke.resolve(new JSObject(Objects.requireNonNull(self.getManager().getState().toString())));
                                break;
                            }
                            case "sync": {
                                // This flag is the one the default branch checks, so "sync" with
                                // active true blocks later downloads until a sync with false.
                                self.getManager().cancelled = params.optBoolean("active");
                                invoke.resolve();
                                break;
                            }
                            case "downloadPage": {
                                JSONObject update = null;
                                try {
                                    // If the live check fails, the cached "release" JSON from
                                    // preferences is used; with neither, update stays null.
                                    update = self.getManager().checkUpdate();
                                } catch (Exception ignored) {
                                    String cached = self.getManager().prefs.getString("release", null);
                                    if (cached != null) {
                                        update = new JSONObject(cached);
                                    }
                                }
                                // A known update that reports no update fails; an unknown one
                                // (null) is allowed through.
                                if (update != null && !update.optBoolean("has_update")) {
                                    throw new IllegalStateException("\u7248\u672c\u5df2\u6682\u505c\u6216\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5");
                                }
                                // Falls back to the caller's downloadUrl only when no update JSON
                                // was available.
                                String pageUrl = update == null ? null : update.getString("download_url");
                                if (pageUrl == null) {
                                    pageUrl = params.getString("downloadUrl");
                                }
                                self.activity.runOnUiThread(new OpenUrlTask(self, invoke, pageUrl));
                                break;
                            }
                            case "download": {
                                // Unlike downloadPage there is no cache fallback: the live check
                                // must report an update whose latest version_code equals the
                                // requested versionCode.
                                JSONObject update = self.getManager().checkUpdate();
                                if (!update.optBoolean("has_update")
                                        || update.getJSONObject("latest").getInt("version_code") != params.getInt("versionCode")) {
                                    throw new IllegalStateException("\u7248\u672c\u5df2\u6682\u505c\u6216\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5");
                                }
                                // Posts a kind 9 runnable to the UI thread, which runs the default
                                // branch with update as info and params as the request.
                                self.activity.runOnUiThread(new TaskRunnable(self, invoke, update, params, 9));
                                break;
                            }
                            case "install": {
                                self.install(invoke);
                                break;
                            }
                            case "info": {
                                invoke.resolve(new JSObject(Objects.requireNonNull(self.getManager().describeClient().toString())));
                                break;
                            }
                            case "event": {
                                // Only "prompt_shown" and "clicked" events are recorded; any other
                                // name throws and is rejected.
                                if (!CollectionUtil.listOf(new String[]{"prompt_shown", "clicked"})
                                        .contains(params.getString("event"))) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }

                                UpdateManager updateManager = self.getManager();
                                String updateEvent = params.getString("event");
                                int targetVersion = params.getInt("toCode");
                                UpdateManager.recordEvent(updateManager, updateEvent, targetVersion, null, 0, 12);
                                invoke.resolve();
                                break;
                            }
                            case "ready": {
                                self.getManager().finishPendingInstall();
                                invoke.resolve();
                                break;
                            }
                            case "preferences": {
                                UpdateManager updateManager = self.getManager();
                                // autoDownload is written with a synchronous commit only when
                                // present; an absent key leaves the stored value unchanged.
                                if (params.has("autoDownload")) {
                                    updateManager.prefs.edit()
                                            .putBoolean("autoDownload", params.getBoolean("autoDownload"))
                                            .commit();
                                }
                                invoke.resolve();
                                break;
                            }
                            default: {
                                throw new IllegalStateException("\u4e0d\u652f\u6301\u7684\u66f4\u65b0\u64cd\u4f5c");
                            }
                        }
                    } catch (Exception error) {
                        // Only "download" and "install" failures move the manager to fallback, and
                        // not when its phase already is "fallback".
                        boolean mutableOperation = CollectionUtil.listOf(new String[]{"download", "install"})
                                .contains(command);
                        String failureMessage = "\u66f4\u65b0\u64cd\u4f5c\u5931\u8d25";
                        if (mutableOperation
                                && !StringEquals.equals(self.getManager().getState().optString("phase"), "fallback")) {
                            JSONObject artifact = self.getManager().getArtifact();
                            int fallbackVersion = 0;
                            if (artifact != null) {
                                JSONObject latest = artifact.optJSONObject("latest");
                                if (latest != null) {
                                    fallbackVersion = latest.optInt("version_code");
                                }
                            }
                            // The version comes from params versionCode, else the artifact's
                            // latest version_code, else 0; for example a params value of 42 wins
                            // over an artifact value of 40.
                            int versionCode = params.optInt("versionCode", fallbackVersion);
                            if (StringEquals.equals(command, "install")) {
                                UpdateManager.recordEvent(self.getManager(), "install_fail", versionCode,
                                        error.getMessage(), 0, 8);
                            }
                            UpdateManager updateManager = self.getManager();
                            String message = error.getMessage();
                            // A null exception message is replaced by the default failure text
                            // before fallback is recorded.
                            updateManager.fallback(versionCode, message == null ? failureMessage : message);
                        }
                        String message = error.getMessage();
                        if (message != null) {
                            failureMessage = message;
                        }
                        // The caller gets the exception message when there is one, otherwise the
                        // fixed default text.
                        invoke.reject(failureMessage);
                    }
                }
            }
        } catch (Throwable thrown) {
            // The caught Throwable is rethrown as is; sneakyThrow never actually returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original Throwable is thrown
        // without wrapping or a throws clause.
        throw (T) thrown;
    }
}
