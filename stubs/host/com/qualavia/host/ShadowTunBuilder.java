// Stand-in for what a phone's VpnService.Builder does that Robolectric does not: establish() opens
// a TUN device (here TunDevice's socket pair), and an allowed application is taken as given.
package com.qualavia.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The applications the last established VPN was limited to. */
    public static final List<String> allowedApplications = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> allowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        int[] pair = TunDevice.socketPair();
        File placeholder = File.createTempFile("tun", ".dev");
        placeholder.deleteOnExit();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        if (!TunDevice.moveTo(pair[0], tun.getFd())) {
            throw new IllegalStateException("TUN stand-in failed");
        }
        if (TunDevice.farEnd >= 0) {
            TunDevice.close(TunDevice.farEnd);
        }
        TunDevice.farEnd = pair[1];
        allowedApplications.clear();
        allowedApplications.addAll(allowed);
        return tun;
    }
}
