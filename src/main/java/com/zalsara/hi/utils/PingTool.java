/*
 * Decides whether a host answers a single ping by running the operating system's ping command and
 * scanning its output for known failure phrases. osPing does this synchronously and returns a
 * PingResult. An instance can run the same check with a 3000 ms timeout on a background thread.
 * startPingThread launches that thread, stopPingThread waits for it, and getPingable and
 * getThreadRan then expose what the thread wrote.
 */
package com.zalsara.hi.utils;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PingTool {

    public enum PingResult {
        PING_NOT_RUN,
        PING_ERROR,
        PING_FAILURE,
        PING_SUCCESS
    }

    private static final Logger logger = Logger.getLogger(PingTool.class);
    private Thread t = null;
    private String host = null;
    /**
     * Stays PING_NOT_RUN until the background thread stores its result.
     */
    private PingResult pingable = PingResult.PING_NOT_RUN;
    private boolean threadRan = false;

    public static PingResult osPing(String curHost, Integer timeoutMs) {
        // Output is lowercased before matching, so these phrases must stay lowercase; a line
        // containing any one of them marks the ping as failed.
        String[] errorMsgs = new String[] { "ttl expired in transit", "destination host unreachable", "request timed out",
                                            "unknown host", "could not find host", "name or service not known", "no route to host",
                                            "100.0% packet loss", "100% packet loss"};
        List<String> cmd = new ArrayList<String>();
        cmd.add("ping");
        String curOs = System.getProperty("os.name").toLowerCase();
        if (curOs.contains("windows")) {
            cmd.add("-n");
            cmd.add("1");
        } else {
            cmd.add("-c");
            cmd.add("1");
        }
        // Only Windows, macOS and Linux get a timeout flag. Windows takes milliseconds, while the
        // others get whole seconds by integer division, so 3000 becomes 3 and 1500 becomes 1.
        if (timeoutMs != null) {
            if (curOs.contains("windows")) {
                cmd.add("-w");
                cmd.add(timeoutMs.toString());
            } else if (curOs.contains("mac")) {
                cmd.add("-t");
                //mac and linux timeouts are in seconds
                cmd.add(Integer.toString(timeoutMs/1000));
            } else if (curOs.contains("linux")) {
                cmd.add("-W");
                //mac and linux timeouts are in seconds
                cmd.add(Integer.toString(timeoutMs/1000));
            }
        }
        cmd.add(curHost);
        logger.debug(Joiner.on(" ").join(cmd));
        List<String> pingOutList = new ArrayList<String>();
        ProcessBuilder pinger = new ProcessBuilder(cmd);
        try {
            Process process = pinger.start();
            BufferedReader standardOutput = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            BufferedReader errorOutput = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            String outStr = "";
            String errStr = "";

            // Takes at most one line from each stream per pass and stops only when both streams
            // return null, so neither stream is left unread.
            do {
                outStr = standardOutput.readLine();
                errStr = errorOutput.readLine();
                if (outStr != null) {
                    pingOutList.add(outStr);
                }
                if (errStr != null) {
                    pingOutList.add(errStr);
                }
            } while (outStr != null || errStr != null);
            process.waitFor();
            standardOutput.close();
            errorOutput.close();

        } catch (IOException | InterruptedException e) {
            logger.error(e, "Caught Exception on ping.");
            return PingResult.PING_ERROR;
        }
        for (String outLine: pingOutList) {
            for (String err : errorMsgs) {
                if (outLine.toLowerCase().contains(err)) {
                    return PingResult.PING_FAILURE;
                }
            }
        }
        // Success is the fallback, so output with no failure phrase, even empty output, counts as
        // reachable.
        return PingResult.PING_SUCCESS;
    }

    private class PingThread implements Runnable {

        @Override
        public void run() {
            pingable = osPing(host, 3000);
            threadRan = true;
        }

    }

    public String getHost() {
        return host;
    }

    public PingResult getPingable() {
        return pingable;
    }

    public boolean getThreadRan() {
        return threadRan;
    }

    void startPingThread(String threadName, String pingTarget, int tCount) {
        // A call made while an earlier thread is still held does nothing, so the host and result
        // belong to the first call.
        if (t == null) {
            host = pingTarget;
            t = new Thread(new PingThread());
            t.start();
        }
    }
    void stopPingThread() {
        if (t != null) {
            try {
                // Joining before clearing t makes the thread's writes to pingable and threadRan
                // visible to later getters; if the join is interrupted, t stays set and new starts
                // are ignored.
                t.join();
                t = null;
            } catch (InterruptedException e) {
                logger.error(e, "Caught InterruptedException while stopping ping thread {0}.", host);
            }

        }
    }
}
