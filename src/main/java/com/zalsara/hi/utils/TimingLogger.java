package com.zalsara.hi.utils;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.log4j.Level;

/**
* TimingLogger should be used to time how long functions take to run and if they take
* longer than the given threshold, then each step of the function will be logged out.
*
* Messages logged by TimingLogger are of the following format:
 *# Timer 1234: start
 *# Timer 1234: \t00:00.100  -  step1
 *# Timer 1234: \t00:00.200  -  step2
 *# Timer 1234: end - 00:00.510 - Complete
*
* Logging will take place only if this function takes longer than the specified threshold.
* The loggerLevel passed in to run the logger at must be below WARN, since WARN is
* where the timing warning will be invoked.
*
* Each instance owns a running stopwatch and split lists, so one instance belongs to one thread.
 */
@NotThreadSafe
public class TimingLogger {
    /**
     * end() reports only when the elapsed time is strictly greater than the threshold; exactly
     * 3000 ms logs nothing.
     */
    public static final long DEFAULT_THRESHOLD = 3000; // Millis

    private final static String START_MSG = "Timer {0}: start";
    private final static String SPLIT_MSG = "Timer {0}: \t{1} - {2}";
    private final static String END_MSG = "Timer {0}: end - {1} - {2}";

    private Logger loggerDelegate = null;
    private Level loggerLevel = null;

    private String methodName; // Used for debugging purposes only.
    private long thresholdInMs;
    /**
     * Timing starts when the instance is built, so the start(...) call marks time zero.
     */
    private Stopwatch stopwatch = Stopwatch.createStarted();
    private ArrayList<String> splitTime = new ArrayList<>();
    private ArrayList<String> splitMessages = new ArrayList<>();

    private TimingLogger(Logger logger, Level loggerLevel, String methodName, long thresholdInMs) {
        // The report is written at WARN, so WARN and above are rejected. For example, INFO or
        // DEBUG is accepted, while WARN or ERROR throws.
        if (!loggerLevel.isGreaterOrEqual(Level.WARN)) {
            this.loggerLevel = loggerLevel;
            this.loggerDelegate = logger;
            this.methodName = methodName;
            this.thresholdInMs = thresholdInMs;
        } else
            throw new IllegalArgumentException("Logger level must be at least WARN. Provided level was " + loggerLevel);
    }

    public void error(String message, Object... args) {
        logSplit(Level.ERROR, message, args);
    }

    public void warn(String message, Object... args) {
        logSplit(Level.WARN, message, args);
    }

    public void info(String message, Object... args) {
        logSplit(Level.INFO, message, args);
    }

    public void debug(String message, Object... args) {
        logSplit(Level.DEBUG, message, args);
    }

    public void trace(String message, Object... args) {
        logSplit(Level.TRACE, message, args);
    }

    public void end() {
        end("Complete");
    }

    public void end(String message, Object... args) {
        stopwatch.stop();
        // The whole report goes out at WARN, whatever level each split was recorded at.
        if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > thresholdInMs) {
            loggerDelegate.warn(START_MSG, methodName);
            // splitTime and splitMessages are filled together, so entry i of one pairs with entry
            // i of the other.
            for (int i = 0; i < splitTime.size(); i++ )
                loggerDelegate.warn(SPLIT_MSG, methodName, splitTime.get(i), splitMessages.get(i));
            // The end message is formatted only when the report is written.
            loggerDelegate.warn(END_MSG, methodName, stopwatch, MessageFormat.format(message, args));
        }
    }

    /** Logs the split message right away if the delegate is enabled for the level,
     *  and records the split time and message for the end report if the level is
     *  at least loggerLevel.
     * @param level, level of the log message to report
     * @param message, String format a message
     * @param args, argument to the format
     */
    private void logSplit(Level level, String message, Object... args) {
        String fullMessage = null;
        // Formatting is skipped when the delegate would drop the message anyway.
        if (loggerDelegate.isEnabledFor(level)) {
            fullMessage = MessageFormat.format(message, args);
            logSplitMessage(level, fullMessage);
        }
        // A split is recorded for the report even if the delegate has it disabled. With
        // loggerLevel INFO, an ERROR split is kept and a DEBUG split is not.
        if (level.isGreaterOrEqual(loggerLevel)) {
            if (Strings.isNullOrEmpty(fullMessage)) {
                fullMessage = MessageFormat.format(message, args);
            }
            // The stored time is the total elapsed since start, not the time since the previous
            // split. For example, splits at 100 ms and 200 ms show 0.1 s and 0.2 s.
            splitTime.add(stopwatch.toString());
            splitMessages.add(fullMessage);
        }
    }

    private void logSplitMessage(Level level, String message) {
        loggerDelegate.log(level, SPLIT_MSG, methodName, stopwatch, message);
    }

    /**
     * create a timing logger at INFO level
     * Timing log is done only if it takes more than {@value #DEFAULT_THRESHOLD} ms
     * @param logger
     * @param methodName
     * @return
     */
    public static TimingLogger start(Logger logger, String methodName) {
        // INFO level with the 3000 ms default threshold.
        return new TimingLogger(logger, Level.INFO, methodName, DEFAULT_THRESHOLD);
    }

    /**
     * create a timing logger at INFO level
     * Timing log is done only if it takes more than thresholdInMs ms
     * @param logger
     * @param methodName
     * @param thresholdInMs time threshold in millis, timing log is done only if it takes more than thresholdInMs ms to finish
     * @return
     */
    public static TimingLogger start(Logger logger, String methodName, long thresholdInMs) {
        return new TimingLogger(logger, Level.INFO, methodName, thresholdInMs);
    }

    /**
     * create a timing logger for a message level
     * Timing log is done only if it takes more than thresholdInMs ms
     * @param logger instance of {@link Logger}
     * @param loggerLevel {@link Level}, minimum level of the split logs recorded for the timing report
     * @param methodName log method name
     * @param thresholdInMs timing log is done only if it takes more than thresholdInMs ms
     * @return
     */
    public static TimingLogger start(Logger logger, Level loggerLevel, String methodName, long thresholdInMs) {
        return new TimingLogger(logger, loggerLevel, methodName, thresholdInMs);
    }
}
