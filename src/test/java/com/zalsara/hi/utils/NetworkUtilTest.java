/*
 * Checks IPv4 arithmetic, name and URL resolution, and TCP reachability in NetworkUtil and
 * DataValidation against loopback addresses. Reachability uses a ServerSocket on a port the OS
 * picks, tested while it is open and again after it closes. The NTP and DNS tests launch chronyd
 * and dnsmasq from /usr/sbin through start, so they need those programs and the privileged ports
 * 123 and 53.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkUtilTest {

    @Test
    void computesIpV4Networks() {
        assertEquals("10.1.0.0", NetworkUtil.getIpV4Network("10.1.2.3", "255.255.0.0"));
        assertEquals(20, NetworkUtil.toPrefix("255.255.240.0"));
        // An empty string, too few octets and an octet over 255 are each rejected.
        for (String bad : new String[] { "", "255.255.0", "255.256.0.0" }) {
            assertThrows(IllegalArgumentException.class, () -> NetworkUtil.toPrefix(bad));
        }
        assertTrue(NetworkUtil.isIPv4("192.168.0.1"));
        assertFalse(NetworkUtil.isIPv4("192.168.0.256"));
        assertEquals("10.5.23.1", NetworkUtil.incrementIp("10.5.22.254", 3, false));
        assertEquals("10.5.23.3", NetworkUtil.incrementIp("10.5.22.254", 3, true));
        // An IPv6 address is rejected.
        assertThrows(IllegalArgumentException.class, () -> NetworkUtil.incrementIp("::1", 1, false));
    }

    @Test
    void resolvesNamesAndUrls() throws Exception {
        assertEquals("127.0.0.1", NetworkUtil.getIPAddress("localhost"));
        assertEquals("10.0.0.7", NetworkUtil.getIPAddress("10.0.0.7"));
        // Only the host part is resolved. The path keeps its "localhost".
        assertEquals("http://127.0.0.1:8080/localhost/", NetworkUtil.getResolvedURL("http://localhost:8080/localhost/").toString());
        // The default port 443 is filled in and the trailing slash is dropped.
        assertEquals("https://host:443/a", NetworkUtil.toComparableString(new URL("https://host/a/")));
        assertTrue(DataValidation.isValidHost("localhost", null));
        assertFalse(DataValidation.isValidHost("", null));
    }

    @Test
    void checksTcpReachability() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            assertTrue(NetworkUtil.isReachable("127.0.0.1", port));
            assertTrue(NetworkUtil.isReachable("127.0.0.1", port, 500));
            assertTrue(NetworkUtil.isReachable("127.0.0.1", "127.0.0.1", port, 500));
        }
        // port was read inside the try, and the socket is now closed, so connections are refused
        // and both forms return false.
        assertFalse(NetworkUtil.isReachable("127.0.0.1", port));
        assertFalse(NetworkUtil.isReachable("127.0.0.1", "127.0.0.1", port, 500));
    }

    /** Starts a server program, and stops it when closed. */
    private static AutoCloseable start(String... command) throws IOException {
        // Output is merged and discarded so the child never stalls on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing kills the process and waits for it to exit, so the next test starts after the
        // port is free.
        return () -> {
            process.destroy();
            process.waitFor();
        };
    }

    @Test
    void readsTheNtpClockOffset(@TempDir Path dir) throws Exception {
        // The config binds chronyd to loopback on port 123, lets it serve its own clock through
        // the local directive, and turns off its command port. The trailing "" ends the file with
        // a newline.
        Path conf = Files.writeString(dir.resolve("chrony.conf"), String.join("\n", "local stratum 8",
                "allow 127.0.0.1", "bindaddress 127.0.0.1", "port 123", "cmdport 0",
                "pidfile " + dir.resolve("chronyd.pid"), ""));
        try (AutoCloseable chronyd = start("/usr/sbin/chronyd", "-x", "-d", "-f", conf.toString())) {
            // Gives chronyd half a second to start answering.
            Thread.sleep(500);
            // Client and server read the same machine clock, so the offset stays under 1000.
            assertTrue(Math.abs(NetworkUtil.getNtpServerTimeOffset("127.0.0.1")) < 1000);
        }
        assertThrows(IOException.class, () -> NetworkUtil.getNtpServerTimeOffset("127.0.0.2"));
    }

    @Test
    void verifiesHostsOnDns() throws Exception {
        // dnsmasq answers only known.test, with 127.0.0.5. It uses no upstream servers and no
        // hosts file.
        try (AutoCloseable dnsmasq = start("/usr/sbin/dnsmasq", "--keep-in-foreground", "--port=53",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--address=/known.test/127.0.0.5")) {
            CountDown countDown = new CountDown(50, 100);
            boolean known;
            // Queries are retried while the server starts, until CountDown stops allowing more
            // tries.
            while (!(known = NetworkUtil.verifyHostOnDns("known.test", "127.0.0.1")) && countDown.keepGoing()) {
                // dnsmasq is still starting
            }
            assertTrue(known);
            // An unknown name gives false rather than an exception.
            assertFalse(NetworkUtil.verifyHostOnDns("other.test", "127.0.0.1"));
        }
    }
}
