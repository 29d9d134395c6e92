/*
 * Closes a UDP flow whose upstream failed: it removes the flow from the relay's flow table by id,
 * closes its upstream quietly, and adds a udp_flow_closed event that carries the flow id and the
 * exception as JSON.
 */
package unnamed;

import com.qualavia.capture.CaptureService;

/**
 * Kind 1: a flow's upstream failed, so the flow is closed and forgotten and the error recorded.
 */
public final class CallbackTask implements Runnable {
    public final TunnelCallback callback;
    public final int flowId;
    public final Exception error;
    public final int kind;

    public CallbackTask(TunnelCallback callback, int flowId, Exception error, int kind) {
        this.callback = callback;
        this.flowId = flowId;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        CaptureService service = callback.service;
        VpnRelayServer relay = service.relay;
        // An id that is already gone gives null, and the event is still recorded.
        UdpFlow flow = (UdpFlow) relay.udpFlows.remove(flowId);
        if (flow != null) {
            relay.closeQuietly(flow.upstream);
        }
        relay.stats.addEvent("udp_flow_closed", DiagnosticTrace.jsonOf("flow", flowId,
                "exception", DiagnosticTrace.exceptionJson(error)));
    }
}
