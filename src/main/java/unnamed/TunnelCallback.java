package unnamed;

import com.qualavia.capture.CaptureService;

/**
 * Hands relay work back to the capture service that owns the relay.
 */
public final class TunnelCallback {
    public final CaptureService service;

    public TunnelCallback(CaptureService service) {
        this.service = service;
    }
}
