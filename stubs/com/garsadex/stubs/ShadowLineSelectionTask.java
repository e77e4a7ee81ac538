// Stands in for the native half of ssl/service/line/LineSelectionTask (the engine's line selector
// in the JNI library): the input address is resolved with InetAddress and every address is probed
// with a TCP connect; the result goes back through the task's own dispatch methods.
package com.garsadex.stubs;

import com.garsadex.ssl.service.line.LineSelectionTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Shadow of LineSelectionTask's native methods. The input is "host", "host:port", "[v6]:port",
 * with or without "https://" / "http://" (and anything after the host part is ignored); the
 * port defaults to 443 (80 after "http://"). The first resolved address that accepts a TCP
 * connect is the line: selectedURL is the input's host:port, ipURL that address's ip:port,
 * lineType 2 when a domain name was resolved, 1 for a literal IP, candidates every resolved
 * address as ip:port. Errors: empty input URL_EMPTY, no host NOT_ADDR, bad port or brackets
 * ADDR_FORMAT_ERROR, unresolvable NAME_RESOLVING_FAILED, no address connects NOT_CONN.
 */
@Implements(LineSelectionTask.class)
public class ShadowLineSelectionTask {

    /** Connect timeout of one address probe. */
    public static final int PROBE_TIMEOUT_MS = 2000;

    private static final int DEFAULT_PORT = 443;
    private static final int HTTP_PORT = 80;
    private static final int LINE_TYPE_IP = 1;
    private static final int LINE_TYPE_DOMAIN = 2;

    @RealObject
    private LineSelectionTask mRealTask;

    @Implementation
    protected long createSelectorNative(String url) {
        Engine.start();
        return Engine.addSelector(url);
    }

    @Implementation
    protected void cancelSelectorNative(long selector) {
        Engine.Selector state = Engine.getSelector(selector);
        if (state != null) {
            state.cancel();
        }
    }

    @Implementation
    protected void destroySelectorNative(long selector) {
        Engine.removeSelector(selector);
    }

    /** Runs the selection on the caller's thread; true when a result was dispatched. */
    @Implementation
    protected boolean performLineSelectionNative(long selector) {
        Engine.Selector state = Engine.getSelector(selector);
        if (state == null) {
            return false;
        }
        String input = state.url == null ? "" : state.url.trim();
        if (input.isEmpty()) {
            return dispatchFailed(LineSelectionTask.ErrorCode.URL_EMPTY);
        }

        int port = DEFAULT_PORT;
        String rest = input;
        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://")) {
            rest = input.substring("https://".length());
        } else if (lower.startsWith("http://")) {
            rest = input.substring("http://".length());
            port = HTTP_PORT;
        }
        for (char end : new char[] {'/', '?', '#'}) {
            int cut = rest.indexOf(end);
            if (cut >= 0) {
                rest = rest.substring(0, cut);
            }
        }

        String host;
        String portText = null;
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) {
                return dispatchFailed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
            }
            host = rest.substring(1, close);
            String after = rest.substring(close + 1);
            if (after.startsWith(":")) {
                portText = after.substring(1);
            } else if (!after.isEmpty()) {
                return dispatchFailed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
            }
        } else {
            int colon = rest.indexOf(':');
            if (colon >= 0 && rest.indexOf(':', colon + 1) >= 0) {
                host = rest; // a bare IPv6 literal
            } else if (colon >= 0) {
                host = rest.substring(0, colon);
                portText = rest.substring(colon + 1);
            } else {
                host = rest;
            }
        }
        if (host.isEmpty()) {
            return dispatchFailed(LineSelectionTask.ErrorCode.NOT_ADDR);
        }
        if (portText != null) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                return dispatchFailed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
            }
            if (port < 1 || port > 65535) {
                return dispatchFailed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
            }
        }

        boolean literal = host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return dispatchFailed(LineSelectionTask.ErrorCode.NAME_RESOLVING_FAILED);
        }
        if (state.isCancelled()) {
            return false;
        }

        String[] candidates = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            candidates[i] = hostPort(addresses[i], port);
        }
        InetAddress chosen = null;
        for (InetAddress address : addresses) {
            Socket probe = new Socket();
            if (!state.use(() -> closeQuietly(probe))) {
                closeQuietly(probe);
                return false;
            }
            try {
                probe.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT_MS);
                chosen = address;
            } catch (IOException e) {
                // Not this one.
            } finally {
                closeQuietly(probe);
            }
            if (state.isCancelled()) {
                return false;
            }
            if (chosen != null) {
                break;
            }
        }
        if (chosen == null) {
            return dispatchFailed(LineSelectionTask.ErrorCode.NOT_CONN);
        }

        String selectedUrl = (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        ReflectionHelpers.callInstanceMethod(mRealTask, "dispatchSelectLineSuccess",
                ClassParameter.from(String.class, selectedUrl),
                ClassParameter.from(String.class, hostPort(chosen, port)),
                ClassParameter.from(int.class, literal ? LINE_TYPE_IP : LINE_TYPE_DOMAIN),
                ClassParameter.from(String[].class, candidates));
        return true;
    }

    private boolean dispatchFailed(int errorCode) {
        ReflectionHelpers.callInstanceMethod(mRealTask, "dispatchSelectLineFailed",
                ClassParameter.from(int.class, errorCode));
        return true;
    }

    private static String hostPort(InetAddress address, int port) {
        String ip = address.getHostAddress();
        return (address instanceof Inet6Address ? "[" + ip + "]" : ip) + ":" + port;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // Nothing to do.
        }
    }
}
