package com.zalsara.hi.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Static helpers for IPv4 arithmetic, host resolution, URL normalising, NTP clock offset, DNS
 * lookup and TCP reachability checks.
 */
public final class NetworkUtil {
    private static final Logger logger = Logger.getLogger(NetworkUtil.class);
    public static final Pattern ipV4Pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    /**
     * Throws so that the class is never instantiated, even from within the package.
     */
    NetworkUtil() {
        throw new IllegalStateException("This class is not intended to be instantiated.");
    }

    /**
     * Returns null when either argument is null or does not split into exactly four dot-separated
     * parts. A non-numeric octet throws NumberFormatException from parseInt.
     */
    public static String getIpV4Network(String ipAddress, String netmask) {
        //TODO: implement ipV6
        String logPrefix = "getIpV4Network";
        String network = null;
        if (ipAddress != null && netmask != null) {
            String[] ip = ipAddress.split("\\.");
            String[] mask = netmask.split("\\.");
            if (ip.length == 4 && mask.length ==4) {
                String[] net = new String[4];
                int ipOctet = 0;
                int maskOctet = 0;
                for (int i = 0; i < 4; i++) {
                    ipOctet = Integer.parseInt(ip[i]);
                    maskOctet = Integer.parseInt(mask[i]);
                    //check to make sure the octets are <= 255
                    if (ipOctet > 255 || maskOctet > 255) {
                        throw new IllegalStateException(MessageFormat.format("{0}: Illegal ip ({1}) or netmask ({2})",
                                logPrefix, ipAddress, netmask));
                    }
                    Integer networkOctet = ipOctet & maskOctet;
                    net[i] = networkOctet.toString();
                }
                network = MessageFormat.format("{0}.{1}.{2}.{3}", net[0], net[1], net[2], net[3]);
            }
        }
        return network;
    }

    public static int toPrefix(String netmask) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(netmask), "netmask is required");
        // The limit of 4 keeps extra dots inside the last segment. "1.2.3.4.5" then fails parsing
        // instead of passing the length check.
        String[] segments = netmask.split("\\.", 4);
        Preconditions.checkArgument(segments.length == 4, "Invalid netmask: " + netmask);
        int prefix = 0;
        for (int i = 0; i < 4; i++) {
            int segment;
            boolean inRange;
            // Parse errors are rethrown as IllegalArgumentException, so every bad netmask fails
            // with the same exception type as checkArgument.
            try {
                segment = Integer.parseInt(segments[i], 10);
                inRange = segment >= 0 && segment <= 0xff;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid netmask: " + netmask, e);
            }
            Preconditions.checkArgument(inRange, "Invalid netmask: " + netmask);
            prefix += Integer.bitCount(segment);
        }
        return prefix;
    }

    /**
     * Check to see if the provided string looks like an ipv4 address {@link #ipV4Pattern}.
     * @param address
     * @return true if the string looks like an ipv4 address
     */
    public static boolean isIPv4(String address) {
        // The pattern is anchored, so find() behaves as a full match here. Null gives false.
        return address != null && NetworkUtil.ipV4Pattern.matcher(address).find();
    }


    /**
     * Dotted IPv4 input is returned unchanged without a lookup. An unresolvable name is logged and
     * yields null.
     */
    public static String getIPAddress(String hostname) {
        //check to see if hostname is already an ipaddress
        if (isIPv4(hostname)) {
            return hostname;
        }

        InetAddress iAddress = null;
        try {
            iAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            logger.warn(e, "getIPAddress: Unable to resolve {0} to an IP address.", hostname);
        }
        return iAddress != null ? iAddress.getHostAddress() : null;
    }

    /**
     * Increment the the given IP address
     * <p/>
     * This method take a few liberties in that if the 255 value in the last octet is encountered, it will jump from
     * one subnet to the next. For example, 10.5.22.255 + 3 will result in 10.5.23.2.
     * @param ip An IPv4 address
     * @param num The number of times to increment the IP address
     * @param skip0and255 Set to true if you don't want to include 255 and 0 in the resulting list of IP addresses
     * @return
     */
    public static String incrementIp(String ip, int num, boolean skip0and255) {
        //TODO: implement support for ipV6
        if (! NetworkUtil.isIPv4(ip)) {
            throw new IllegalArgumentException("incrementIp only supports IPv4 addresses");
        }

        if (num == 0) {
            return ip;
        }

        String[] octets = ip.split("\\.");
        int octet3 = Integer.parseInt(octets[3]);
        int ipNum = (Integer.parseInt(octets[0]) << 24) + (Integer.parseInt(octets[1]) << 16) +
                (Integer.parseInt(octets[2]) << 8) + octet3;
        // A negative num runs no iterations, so the address comes back unchanged.
        for (int i=0; i<num; i++) {
            ipNum++;
            if (skip0and255) {
                // modulus, not %, because ipNum may be negative.
                int m = modulus(ipNum,256);
                if (m == 255) {
                    ipNum += 2;
                } else if (m == 0) {
                    ipNum++;
                }
            }
        }

        // Unsigned shifts keep every octet non-negative. The last octet uses modulus because ipNum
        // itself may be negative.
        return (ipNum >>> 24) +"."+ ((ipNum >>> 16) % 256) +"."+ ((ipNum >>> 8) % 256) +"."+ modulus(ipNum,256);
    }

    /**
     * For a positive divisor the result is always in [0, divisor): modulus(-1, 256) = 255.
     */
    private static int modulus(int value, int divisor) {
        int result = value % divisor;
        if (result < 0) {
            result += divisor;
        }
        return result;
    }

    /**
     * Get a URL object but with a resolved IP address instead of host name
     * @param url - The URL with a host name in the host portion of the inputted URL.
     * @return A URL object with an IP address as the host portion of the URL
     * @throws MalformedURLException
     */
    public static URL getResolvedURL(String url) throws MalformedURLException {
        return getResolvedURL(new URL(url));
    }

    /**
     * Get a URL object but with a resolved IP address instead of host name
     * @param url - The URL with a host name in the host portion of the inputted URL.
     * @return A URL object with an IP address as the host portion of the URL
     */
    public static URL getResolvedURL(URL url) {
        String address = null;
        // Resolution is retried while countDown allows it. If every attempt fails, the URL is
        // returned unchanged.
        CountDown countDown = new CountDown(2, 1000);

        do {
            address = getIPAddress(url.getHost());
        } while (address == null && countDown.keepGoing());

        if (address != null && ! address.equals(url.getHost())) {
            // Only the first occurrence of the host text, the host itself, is replaced.
            String newUrl = url.toString().replaceFirst(Pattern.quote(url.getHost()), address);
            try {
                url = new URL(newUrl);
            } catch (MalformedURLException e) {
                // On failure url still holds the original URL, which is what gets returned.
                logger.warn("getResolvedURL: Resulting URL ({0}) is malformed, reverting to {1}", newUrl, url);
            }
        }

        return url;
    }

    public static String toComparableString(URL url) {
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return url.getProtocol() + "://"
                + url.getHost()
                + (port > -1 ? ":" + port : "")
                + stripTrailingSlash(url.getPath());
    }

    /**
     * Removes at most one trailing slash. An empty path stays empty.
     */
    private static String stripTrailingSlash(String path) {
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the TimeInfo offset in ms of the server clock relative to the local clock. Throws
     * IOException when the name does not resolve or the last attempt fails.
     */
    public static long getNtpServerTimeOffset(String ntpServer) throws IOException {
        TimeInfo time = null;
        InetAddress address = InetAddress.getByName(ntpServer);

        NTPUDPClient client = new NTPUDPClient();
        // The client is opened before the try block, so the finally block always has an open
        // client to close.
        client.open();

        //use a short timeout here and do our own retries so that logs are more closely spaced in time when retries occur
        //we really don't want to wait around for a long time (i.e. many seconds) for an NTP server response
        client.setSoTimeout(2000);  // 2 second timeout

        try {
            // Five passes at most. A sample slower than 200 ms is discarded only while
            // peekAtNextKeepGoing() reports another pass; otherwise it is kept.
            CountDown countDown = new CountDown(5,100);
            do {
                try {
                    time = client.getTime(address);
                    time.computeDetails();
                    logger.debug("Took {0} ms to get NTP current time", time.getDelay());

                    /*
                     * It is important to verify the ntp delay (round trip to server) is has a reasonably short.
                     * If the delay is too long, the offset calculation (org.apache.commons.net.ntp TimeInfo.computeDetails)
                     * can be off by seconds.
                     */
                    if (time.getDelay() != null && time.getDelay() > 200 && countDown.peekAtNextKeepGoing()) {
                        logger.debug("Delay was {0} ms -- retrying to see if we can get a quicker sample", time.getDelay());
                        time = null; //null out the time so that we'll loop again
                    }
                } catch (IOException ioe) {
                    //don't worry here unless it keeps failing for a while
                    if (! countDown.peekAtNextKeepGoing()) {
                        logger.error(ioe,"Failed to get time from NTP server {0}, giving up", ntpServer);
                        throw ioe;
                    }
                    logger.warn(ioe,"Failed to get time from NTP server {0}, retrying", ntpServer);
                }
            } while(time == null && countDown.keepGoing());

        } finally {
            client.close();
        }

        // Reached when the loop ends without a kept sample.
        if (time == null) {
            throw new IllegalStateException("Failed to get time from NTP server " + ntpServer + " (null response)");
        }

        logger.debug("NTP time relative to localhost time is {0} ms", time.getOffset());

        return time.getOffset();
    }


    /**
     * Uses nslookup on Windows and dig elsewhere. Returns true only when some output line contains
     * the marker text, compared case-insensitively. An IOException gives false.
     */
    public static boolean verifyHostOnDns(String host, String dnsServer) {
        List<String> cmd = new ArrayList<String>();
        String curOs = System.getProperty("os.name").toLowerCase();
        if (curOs.indexOf("windows") != -1) {
            cmd.add("nslookup");
            cmd.add(host);
            cmd.add(dnsServer);
        } else {
            cmd.add("dig");
            cmd.add(host);
            cmd.add("@" + dnsServer);
        }

        List<String> outList = new ArrayList<String>();
        ProcessBuilder dnsLookup = new ProcessBuilder(cmd);
        try {
            Process process = dnsLookup.start();
            BufferedReader standardOutput = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            BufferedReader errorOutput = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            String outStr = "";
            String errStr = "";

            // Reads stdout and stderr one line each per pass until both are exhausted, merging
            // them into one list.
            do {
                outStr = standardOutput.readLine();
                errStr = errorOutput.readLine();
                if (outStr != null) {
                    outList.add(outStr);
                }
                if (errStr != null) {
                    outList.add(errStr);
                }
            } while (outStr != null || errStr != null);
            standardOutput.close();
            errorOutput.close();
        } catch (IOException ioe) {
            logger.error(ioe, "Caught IO exception while verifying host {0} on dns server {1}", host, dnsServer);
            return false;
        }
        if (curOs.indexOf("windows") != -1) {
            for (String outLine: outList) {
                if (outLine.toLowerCase().contains("name:")) {
                    return true;
                }
            }
        } else {
            for (String outLine: outList) {
                if (outLine.toLowerCase().contains("answer section:")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defaults to port 80 and a 1000 ms timeout.
     */
    public static boolean isReachable(String ip) {
        return isReachable(ip,80);
    }

    /**
     * Use a port instead of ping to see if a host is reachable.
     * @param ip ip address to check
     * @param port
     * @return true - if the specified ip address can be connected on the specified port within the specified timeout
     */
    public static boolean isReachable(String ip, int port) {
        return isReachable(ip,port,1000);
    }

    /**
     * Use a port instead of ping to see if a host is reachable.
     * @param ip ip address to check
     * @param port
     * @param timeoutMs
     * @return true - if the specified ip address can be connected on the specified port within the specified timeout
     */
    public static boolean isReachable(String ip, int port, int timeoutMs) {
        try {
            // True only if a TCP connect completes within timeoutMs. The socket is closed at once.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            }
            return true;
        } catch (IOException ex) {
            logger.trace( "Could not reach {0}", ip );
            return false;
        }
    }

    /**
     * Use a port instead of ping to see if a host is reachable.
     * @param sourceIp local ip address to connect from
     * @param destinationIp ip address to check
     * @param destinationPort
     * @param timeoutMs
     * @return true - if the specified ip address can be connected on the specified port within the specified timeout
     */
    public static boolean isReachable(String sourceIp, String destinationIp, int destinationPort, int timeoutMs) {
        try {
            try (Socket socket = new Socket()) {
                // An unresolvable source IP throws UnknownHostException, an IOException, so the
                // method returns false.
                InetAddress inetAddress = InetAddress.getByName(sourceIp);
                // Port 0 lets the OS choose the local port; only the source address is fixed.
                socket.bind(new InetSocketAddress(inetAddress, 0));
                socket.connect(new InetSocketAddress(destinationIp, destinationPort), timeoutMs);
            }
            return true;
        } catch (IOException ex) {
            logger.warn( "Failed to connect to destination IP {0} and port {1}, using source IP {2}.", destinationIp, destinationPort, sourceIp);
            return false;
        }
    }
}
