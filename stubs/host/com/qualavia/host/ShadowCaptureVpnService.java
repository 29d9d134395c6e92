// Stand-in for what a phone's VpnService does that Robolectric does not: protect(DatagramSocket)
// succeeds, as it does on a device for a socket of the VPN's own app.
package com.qualavia.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowCaptureVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
