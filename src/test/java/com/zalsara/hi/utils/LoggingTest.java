/*
 * Captures log4j events in memory as "LEVEL message" lines to check what the project's Logger,
 * LogStream and TimingLogger emit. Each test attaches the single Captured appender to the log4j
 * loggers it names through capture. After every test, detach removes it from each of them.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoggingTest {

	/** Keeps what log4j hands it, as "LEVEL message". */
	static class Captured extends AppenderSkeleton {
		/**
		 * getRenderedMessage holds the text after log4j has rendered the message object.
		 */
		final List<String> lines = new ArrayList<String>();

		@Override
		protected void append(LoggingEvent event) {
			lines.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		@Override
		public void close() {}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}

	private final Captured captured = new Captured();
	private final List<org.apache.log4j.Logger> attached = new ArrayList<org.apache.log4j.Logger>();

	/**
	 * log4j loggers of one name are shared across the JVM. Each logger is recorded so detach can
	 * take the appender off again; otherwise lines would keep arriving after the test.
	 */
	private void capture(String name) {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name);
		logger.addAppender(captured);
		attached.add(logger);
	}

	@AfterEach
	void detach() {
		attached.forEach(logger -> logger.removeAppender(captured));
	}

	@Test
	void loggerFormatsArgumentsAndStreams() {
		capture("logging.test");
		// A Stream argument is rendered as list text, "[1, 2, 3]".
		Logger.getLogger("logging.test").info("{0} of {1}", "list", Stream.of(1, 2, 3));
		assertEquals(List.of("INFO list of [1, 2, 3]"), captured.lines);
	}

	@Test
	void logStreamLogsOneEntryPerLine() {
		capture(LogStream.class.getName());
		// With false, lines go out at INFO, and with true at WARN. print only buffers until a line
		// ends, so "a" and 1 become one entry. Braces pass through without formatting, and flush
		// emits the unfinished "pending".
		PrintStream out = new LogStream(false);
		out.print("a");
		out.print(1);
		out.println();
		out.println("{braces}");
		out.print("pending");
		out.flush();
		PrintStream err = new LogStream(true);
		err.println("failure");
		assertEquals(List.of("INFO a1", "INFO {braces}", "INFO pending", "WARN failure"), captured.lines);
	}

	@Test
	void timingLoggerReportsOnlyPastItsThreshold() throws Exception {
		capture("timing.test");
		Logger logger = Logger.getLogger("timing.test");
		// Under the 10000 ms threshold, the step is not logged on its own. Only one INFO line,
		// starting with the timer name and a tab, comes out by end.
		TimingLogger fast = TimingLogger.start(logger, "fast", 10000);
		fast.info("step {0}", 1);
		fast.end();
		assertEquals(1, captured.lines.size());
		assertTrue(captured.lines.get(0).startsWith("INFO Timer fast: \t"));

		captured.lines.clear();
		// After sleeping 50 ms past a 10 ms threshold, the timer logs at WARN. The debug entry is
		// dropped, and four lines arrive, of which the last three are checked: start, the step,
		// and end with its formatted text.
		TimingLogger slow = TimingLogger.start(logger, "slow", 10);
		slow.debug("not recorded");
		slow.info("step {0}", 2);
		Thread.sleep(50);
		slow.end("done {0}", "now");
		assertEquals(4, captured.lines.size(), captured.lines.toString());
		assertEquals("WARN Timer slow: start", captured.lines.get(1));
		assertTrue(captured.lines.get(2).matches("WARN Timer slow: \t.* - step 2"));
		assertTrue(captured.lines.get(3).matches("WARN Timer slow: end - .* - done now"));

		// A WARN start level is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> TimingLogger.start(logger, Level.WARN, "refused", 1));
	}
}
