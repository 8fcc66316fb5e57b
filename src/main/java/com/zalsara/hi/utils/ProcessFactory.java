/*
 * Runs external commands from a ProcessBuilder, waits for them under an optional kill timer, and
 * returns their merged standard output and error as a Scanner, a list of lines, regex group
 * matches or one joined string. Every public method ends up in execProcess(ProcessBuilder,
 * Integer). That method starts the process, reads its output on the shared reader pool while the
 * caller blocks in waitFor, and fills a ProcessOut with the exit code, the timed-out flag and a
 * Scanner over the captured bytes. Most callers then walk that Scanner through scannerToList,
 * which applies the optional pattern.
 */
package com.zalsara.hi.utils;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessFactory {
    private static Logger logger = Logger.getLogger(ProcessFactory.class);

    /**
     * Default timeout in milliseconds (120000 ms is two minutes), used by
     * execProcess(ProcessBuilder) and executeProcess(ProcessBuilder); it is non-final and
     * package-visible so tests can change it.
     */
    @VisibleForTesting
    static int COMMAND_TIMEOUT = 120000;

    // Reusable threads for reading std out/err from processes.
    // Using a thread pool ensures at most (maxThreads) threads are allocated and released as needed.
    private static final int maxThreads = 4;
    private static final int idleTimeout = 90;
    /**
     * Shared by every call, and each execProcess call submits one StreamReader here, so command
     * output is read on these pooled threads rather than on the caller's thread.
     */
    private static final ThreadPoolExecutor readerPool = ExecutorUtil.newThreadPoolWithCoreTimeout("ProcessFactoryReaderPool", maxThreads, idleTimeout);

    /**
     * To run a process that has timeout.
     * The process will be killed if it reaches its timeout defined in ProcessFactory.COMMAND_TIMEOUT in milliseconds.
     *
     * Note that the process passed to this functions must not take user input.
     *
     * @throws IOException
     */
    static Scanner execProcess(final ProcessBuilder processBuilder) throws IOException {
        // Keeps only the Scanner, so callers of this form never see the exit code or the timed-out
        // flag.
        return execProcess(processBuilder, COMMAND_TIMEOUT).getScanner();
    }

    static ProcessOut execProcess(final ProcessBuilder processBuilder, Integer timeout) throws IOException {
        final String prefix = "execProcess";

        // With standard error merged into standard output, one reader drains both, so the process
        // cannot stall on an error pipe that nobody reads, and the captured text interleaves the
        // two streams.
        processBuilder.redirectErrorStream(true);

        byte output[] = new byte[0];
        StopWatch stopwatch = new StopWatch().start();
        Process process = processBuilder.start();
        ProcessOut processOut = new ProcessOut();
        CompletionService<ByteArrayOutputStream> readerCompletionService = new ExecutorCompletionService<ByteArrayOutputStream>(readerPool);
        // The reader must start before waitFor: a process that fills its pipe buffer blocks until
        // someone reads, and waitFor would then never return.
        Future<ByteArrayOutputStream> outputByteArrayFuture = readerCompletionService.submit(new StreamReader(process.getInputStream()));

        Timer timeoutTimer = new Timer();
        // A null, zero or negative timeout schedules nothing, so the command may run without
        // limit; the Timer is still created and cancelled below.
        if (timeout != null && timeout > 0) {
            timeoutTimer.schedule(new ProcessKiller(processBuilder.command().toString(), process, timeout, processOut), timeout.intValue());
        }

        try {
            // If the ProcessKiller fired, this returns the destroyed process's exit code, and by
            // then the timed-out flag is already set.
            processOut.setReturnCode(process.waitFor());
            // Cancel the timeout as the process completed in time.
            timeoutTimer.cancel();
            if (outputByteArrayFuture != null) {
                ByteArrayOutputStream outputStream = null;
                try {
                    outputStream = outputByteArrayFuture.get();
                } catch (ExecutionException e) {
                    // A reader failure is only logged, and the call goes on with empty output and
                    // the real return code.
                    logger.error("{0}: Exception - While executing {1}. {2}", prefix, processBuilder.command(),
                            e.getCause());
                }
                if (outputStream != null) {
                    output = outputStream.toByteArray();
                }
            }
        } catch (InterruptedException ex) {
            // Cancels the timer, destroys the process and restores the interrupt flag so callers
            // further up still see it; the return code is never set on this path.
            logger.error("{0}: Interrupted - While waiting for {1}.", prefix, processBuilder.command());
            timeoutTimer.cancel();
            process.destroy();
            Thread.currentThread().interrupt();
        }

        logger.trace("{0}: Command {1} took {2} seconds.", prefix, processBuilder.command(),
                stopwatch.stop().getElapsedTime(TimeUnit.SECONDS));
        // A non-zero code, including one from a process the timer killed, is only logged here, so
        // callers must check the ProcessOut themselves.
        if (processOut.getReturnCode() != 0) {
            logger.error("{0}: Error - Command {1} did not complete with a non-zero return code.  actual={2}",
                    prefix, processBuilder.command(), String.valueOf(process.exitValue()));
        }
        // Decodes with the platform default charset, the same one StreamReader used to write the
        // bytes.
        processOut.setScanner(new Scanner(new InputStreamReader(new ByteArrayInputStream(output))));
        return processOut;
    }

    @Deprecated
    public static void execProcessNoScanner(final ProcessBuilder processBuilder) throws IOException {
        final String prefix = "execProcessNoScanner";
        logger.trace("{0}: {1}", prefix, processBuilder.command());
        ProcessFactory.execProcessGetStdOutErr(processBuilder, null, 0);
    }

    public static List<String> execProcessGetLines(final ProcessBuilder processBuilder) throws IOException {
        final String prefix = "execProcessGetLines";
        logger.trace("{0}: {1}", prefix, processBuilder.command());
        return ProcessFactory.execProcessGetStdOutErr(processBuilder, null, 0);
    }

    /**
     *
     * @param processBuilder
     *        The ProcessBuilder we're executing and parsing.
     * @param pattern
     *        The Pattern we want to match in the command output.  If null, match all lines.
     * @param group
     *        The regex group from pattern to extract for each matching line in the command output.
     * @return
     *        List of strings matching a particular substring for each line of output.
     */
    public static List<String> execProcessGetMatchingLines(final ProcessBuilder processBuilder, final Pattern pattern,
            final int group) throws IOException {
        final String prefix = "execProcessGetMatchingLines";
        logger.trace("{0}: {1}", prefix, processBuilder.command());
        // A line contributes only when pattern finds a match somewhere in it, and only the chosen
        // group is added; group 0 is the whole matched text.
        return ProcessFactory.execProcessGetStdOutErr(processBuilder, pattern, group);
    }

    /**
     * Uses the default timeout and throws when the command timed out or exited non-zero, after
     * logging every captured line at warn level under the command's first element.
     */
    public static void executeProcess(final ProcessBuilder processBuilder) {
        ProcessOut proc = executeProcess(processBuilder, COMMAND_TIMEOUT);
        String context = processBuilder.command().get(0);
        if (proc == null || proc.isTimedOut() || proc.getReturnCode() != 0) {
            if (proc != null) {
                for (String output : proc.getStdOutAndErr()) {
                    logger.warn("{0}: {1}", context, output);
                }
                throw HadException.newInstance(logger,
                        "Execute {0} failed.  Return code was {1}.  Timed out was {2}.", context,
                        proc.getReturnCode(), proc.isTimedOut());
            } else {
                throw HadException.newInstance(logger, "Execute {0} failed.", context);
            }
        }
    }

    /**
     * To run a process that has timeout.
     *
     * @param timeout
     *            in milliseconds
     */
    public static ProcessOut executeProcess(final ProcessBuilder processBuilder, Integer timeout) {
        // Does not throw for a failed or timed-out command, so the caller must check getReturnCode
        // and isTimedOut; only an IOException from starting the process is wrapped and thrown.
        try {
            ProcessOut out = execProcess(processBuilder, timeout);
            return scannerToProcessOut(processBuilder, out, null, 0);
        } catch (IOException e) {
            throw HadException.newInstance(logger, "executeProcess: hit an IO exception.", e);
        }
    }

    /**
     * Like the two-argument form, but getStdOutAndErr then holds the extracted groups instead of
     * the raw lines.
     */
    public static ProcessOut executeProcess(final ProcessBuilder processBuilder, Integer timeout,
            final Pattern pattern, final int group) {
        try {
            ProcessOut out = execProcess(processBuilder, timeout);
            return scannerToProcessOut(processBuilder, out, pattern, group);
        } catch (IOException e) {
            throw HadException.newInstance(logger, "executeProcess: hit an IO exception.", e);
        }
    }

    /**
     * Drains the Scanner into the list that getStdOutAndErr returns, then closes the Scanner, so
     * the returned ProcessOut's Scanner is used up.
     */
    private static ProcessOut scannerToProcessOut(final ProcessBuilder processBuilder, ProcessOut processOut,
            final Pattern pattern, final int group) throws IOException {
        try (Scanner stdOut = processOut.getScanner()) {
            String context = processBuilder.command().get(0);
            scannerToList(context, stdOut, processOut.getStdOutAndErr(), pattern, group);
        }
        return processOut;
    }

    /**
     * Goes through execProcess(ProcessBuilder), so the default timeout applies and the exit code
     * is discarded.
     */
    private static List<String> execProcessGetStdOutErr(final ProcessBuilder processBuilder, final Pattern pattern,
            final int group) throws IOException {
        try (Scanner stdOut = ProcessFactory.execProcess(processBuilder)) {
            String context = processBuilder.command().get(0);
            List<String> lines = new ArrayList<String>();
            return scannerToList(context, stdOut, lines, pattern, group);
        }
    }

    private static List<String> scannerToList(String context, Scanner scanner, List<String> lines,
            final Pattern pattern, final int group) {
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            logger.trace("{0}: {1}", context, line);
            if (pattern != null) {
                final Matcher matcher = pattern.matcher(line);
                // Uses find rather than matches, so the line "ok: 42" with pattern "(\d+)" and
                // group 1 adds "42".
                if (matcher.find()) {
                    // A group that took no part in the match returns null, for example group 1 of
                    // "(a)|(b)" on the line "b". An index above the pattern's group count throws
                    // IndexOutOfBoundsException.
                    lines.add(matcher.group(group));
                }
            } else {
                lines.add(line);
            }
        }
        // Strips those null group results after the loop; with no pattern, Scanner lines are never
        // null, so nothing is removed.
        lines.removeAll(Collections.singleton(null)); // caution: remove all nulls
        return lines;
    }

    /**
     * Joins lines with no separator, so the output "a\nb" comes back as "ab".
     */
    public static String execProcessGetStdOutErr(final ProcessBuilder processBuilder) throws IOException {
        final String prefix = "execProcessGetStdOutErr";
        logger.trace("{0}: {1}", prefix, processBuilder.command());

        try (Scanner stdOut = ProcessFactory.execProcess(processBuilder)) {
            final StringBuilder output = new StringBuilder();
            String context = processBuilder.command().get(0);
            while (stdOut.hasNextLine()) {
                output.append(stdOut.nextLine());
            }
            logger.trace("{0}: {1}", context, output);
            return output.toString();
        }
    }

    /**
     * Copies the stream into memory line by line; readLine drops each line ending and println
     * writes the platform separator, so "\r\n" and "\n" input end up alike.
     */
    private static class StreamReader implements Callable<ByteArrayOutputStream> {
        private final InputStream output;
        private final ByteArrayOutputStream processOutputWrapper;

        StreamReader(InputStream output) {
            this.output = output;
            this.processOutputWrapper = new ByteArrayOutputStream();
        }

        @Override
        public ByteArrayOutputStream call() throws ExecutionException {
            try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(output));
                    PrintWriter printWriter = new PrintWriter(processOutputWrapper, true);) {
                String line = null;
                logger.trace("ready={0}", bufferReader.ready());

                while ((line = bufferReader.readLine()) != null) {
                    printWriter.println(line);
                }
                printWriter.flush();
            } catch (IOException e) {
                // FutureTask wraps whatever call throws, so execProcess receives this as an
                // ExecutionException from get and only logs it.
                throw HadException.newInstance(logger, "IO exception in reader", e);
            }

            return processOutputWrapper;
        }
    }

    private static class ProcessKiller extends TimerTask {
        private final Process process;
        private final String command;
        private final Integer timeout;
        private final ProcessOut processOut;

        ProcessKiller(String command, Process process, Integer timeout, ProcessOut processOut) {
            this.command = command;
            this.process = process;
            this.timeout = timeout;
            this.processOut = processOut;
        }

        @Override
        public void run() {
            // The flag is set before destroy, so when the kill makes waitFor return in
            // execProcess, isTimedOut already reads true; ProcessOut's synchronized accessors
            // carry the value between the timer thread and the caller.
            processOut.setTimedOut(true);
            process.destroy();
            logger.error("{0}: Error - Command {1} did not complete within {2}ms (timeout).", "Timeout", command,
                    timeout);
        }
    }
}
