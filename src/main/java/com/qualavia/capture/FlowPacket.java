package com.qualavia.capture;

import java.io.IOException;

import unnamed.TunnelCallback;

/**
 * One UDP payload of a flow, sent on the capture service's packet thread: to the client when
 * toClient, else out to the flow's target.
 */
public final class FlowPacket implements Runnable {
    public final TunnelCallback callback;
    public final int flowId;
    public final boolean toClient;
    public final byte[] data;

    public FlowPacket(TunnelCallback callback, int flowId, boolean toClient, byte[] data) {
        this.callback = callback;
        this.flowId = flowId;
        this.toClient = toClient;
        this.data = data;
    }

    @Override
    public void run() {
        CaptureService service = callback.service;
        try {
            service.relay.sendUdp(flowId, toClient, data);
        } catch (IOException e) {
            if (!service.relay.closed) {
                service.trace.recordException(toClient ? "udp_to_client" : "udp_to_server", e);
            }
        }
    }
}
