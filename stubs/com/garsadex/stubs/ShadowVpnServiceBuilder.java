// Stands in for the TUN device behind android.net.VpnService.Builder: Robolectric's Builder records
// nothing, gives no descriptor, and its String overloads fail on the JVM. This one checks what it is
// given as Android does, keeps it, and establish() answers one end of a pipe.
package com.garsadex.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what a Builder was given (addresses and routes as "ip/prefix", DNS servers, allowed apps)
 * and, on establish(), publishes it as the last established configuration. The other end of the
 * pipe stays open until reset().
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** A configuration handed to establish(). */
    public static final class Config {
        private final List<String> mAddresses;
        private final List<String> mRoutes;
        private final List<String> mDnsServers;
        private final List<String> mAllowedApplications;
        private final ParcelFileDescriptor mDescriptor;

        Config(ShadowVpnServiceBuilder b, ParcelFileDescriptor descriptor) {
            mAddresses = Collections.unmodifiableList(new ArrayList<>(b.mAddresses));
            mRoutes = Collections.unmodifiableList(new ArrayList<>(b.mRoutes));
            mDnsServers = Collections.unmodifiableList(new ArrayList<>(b.mDnsServers));
            mAllowedApplications = b.mAllowed == null ? null : Collections.unmodifiableList(new ArrayList<>(b.mAllowed));
            mDescriptor = descriptor;
        }

        /** Addresses as "ip/prefix", in the order added. */
        public List<String> getAddresses() {
            return mAddresses;
        }

        /** Routes as "ip/prefix", in the order added. */
        public List<String> getRoutes() {
            return mRoutes;
        }

        public List<String> getDnsServers() {
            return mDnsServers;
        }

        /** Allowed packages, or null when addAllowedApplication was never called. */
        public List<String> getAllowedApplications() {
            return mAllowedApplications;
        }

        /** The descriptor establish() returned (the pipe's read end). */
        public ParcelFileDescriptor getDescriptor() {
            return mDescriptor;
        }
    }

    private static Config sLastEstablished;
    private static final List<ParcelFileDescriptor> sPeers = new ArrayList<>();
    private static int sEstablishCount;

    @RealObject
    private VpnService.Builder mRealBuilder;

    private final List<String> mAddresses = new ArrayList<>();
    private final List<String> mRoutes = new ArrayList<>();
    private final List<String> mDnsServers = new ArrayList<>();
    private List<String> mAllowed;
    private List<String> mDisallowed;

    /** The configuration of the last establish(), or null since reset(). */
    public static synchronized Config getLastEstablished() {
        return sLastEstablished;
    }

    /** How many times establish() answered since reset(). */
    public static synchronized int getEstablishCount() {
        return sEstablishCount;
    }

    /** Forgets the established configurations and closes the kept pipe ends (call in @Before). */
    public static synchronized void reset() {
        for (ParcelFileDescriptor peer : sPeers) {
            try {
                peer.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        sPeers.clear();
        sLastEstablished = null;
        sEstablishCount = 0;
    }

    /** InetAddress.parseNumericAddress of Android: a literal, never a host name to resolve. */
    private static InetAddress numeric(String address) {
        if (address == null || !(address.indexOf(':') >= 0 || address.matches("[0-9.]+"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        int max = address instanceof Inet4Address ? 32 : address instanceof Inet6Address ? 128 : -1;
        if (max < 0) {
            throw new IllegalArgumentException("Unsupported family");
        }
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        mAddresses.add(address.getHostAddress() + "/" + prefixLength);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        // Android refuses a route whose address has bits set past the prefix.
        byte[] bytes = address.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            bytes[offset] <<= prefixLength % 8;
            for (; offset < bytes.length; ++offset) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        mRoutes.add(address.getHostAddress() + "/" + prefixLength);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        mDnsServers.add(address.getHostAddress());
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return addDnsServer(numeric(address));
    }

    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (mDisallowed != null) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        if (mAllowed == null) {
            mAllowed = new ArrayList<>();
        }
        mAllowed.add(packageName);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (mAllowed != null) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        if (mDisallowed == null) {
            mDisallowed = new ArrayList<>();
        }
        mDisallowed.add(packageName);
        return mRealBuilder;
    }

    /**
     * Android's establish() gives null when the app is not prepared for VPN or its VPN was
     * revoked. This stub checks neither and always answers the read end of a new pipe.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new IllegalStateException("cannot make the tunnel's pipe", e);
        }
        synchronized (ShadowVpnServiceBuilder.class) {
            sPeers.add(pipe[1]);
            sLastEstablished = new Config(this, pipe[0]);
            sEstablishCount++;
        }
        return pipe[0];
    }
}
