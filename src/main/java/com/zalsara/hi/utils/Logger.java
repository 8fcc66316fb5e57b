/*
 * Wraps a log4j Logger and adds overloads that format their arguments with java.text.MessageFormat
 * before delegating. Single-string overloads pass the text through unformatted. The varargs
 * overloads run messageFormat first, which turns any Stream argument into a bracketed,
 * comma-separated list. Throwable-first overloads hand the exception to log4j as its second
 * argument.
 */
package com.zalsara.hi.utils;

import com.google.common.annotations.VisibleForTesting;

import java.text.MessageFormat;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * Simple logging wrapper around log4j that formats messages with MessageFormat.
 */
public final class Logger {

	public static Logger getLogger(Class<?> classObj) {
		// Each call builds a new wrapper, though log4j returns the same underlying logger for the
		// same name.
		return new Logger(org.apache.log4j.Logger.getLogger(classObj));
	}

	public static Logger getLogger(String className) {
		return new Logger(org.apache.log4j.Logger.getLogger(className));
	}

	private final org.apache.log4j.Logger loggerDelegate;

	private Logger(org.apache.log4j.Logger log4jLogger) {
		this.loggerDelegate = log4jLogger;
	}
	
	@VisibleForTesting
	static String messageFormat(String format, Object... args) {

	    // Replaces Stream arguments in the args array in place and consumes each stream, so a
	    // caller passing its own Object[] sees it changed.
	    for(int i=0;i<args.length;i++) {
			if (args[i] instanceof Stream) {
				// Convert a stream into a string of comma separated values surrounded by square brackets.
				@SuppressWarnings("unchecked")
				Stream<Object> stream = ((Stream<Object>)args[i]);
				// For example, a stream of 1, 2, 3 becomes "[1, 2, 3]"; elements go through
				// toString, so a null element throws NullPointerException.
				args[i] = stream.map(Object::toString).collect(Collectors.joining(", ", "[", "]")); 
			}
	    }
		
		// Formatting runs before log4j checks the level, so costly calls can be guarded with
		// isDebugEnabled or isTraceEnabled. A single quote in the format starts a quoted section,
		// so it must be doubled to print.
		return MessageFormat.format(format, args);	
	}

	public void debug(String message) {
		loggerDelegate.debug(message);
	}

	public void debug(String format, Object... args) {
		loggerDelegate.debug(messageFormat(format, args));
	}

	public void error(String message) {
		loggerDelegate.error(message);
	}

	@Deprecated
	public void error(String message, Throwable t) {
		// A call error(msg, throwable) resolves here rather than to the varargs form, because
		// non-varargs overloads win. The exception is therefore logged as a cause, not used as a
		// format argument.
		error(t, message);
	}
	
	public void error(String format, Object... args) {
		loggerDelegate.error(messageFormat(format, args));
	}

	public void error(Throwable t, String message) {
		loggerDelegate.error(message, t);
	}

	public void error(Throwable t, String format, Object... args) {
		loggerDelegate.error(messageFormat(format, args), t);
	}

	public void fatal(String message) {
		loggerDelegate.fatal(message);
	}
	

	public void fatal(String format, Object... args) {
		loggerDelegate.fatal(messageFormat(format, args));
	}

	public void info(String message) {
		loggerDelegate.info(message);
	}
	

	public void info(String format, Object... args) {
		loggerDelegate.info(messageFormat(format, args));
	}
	

	public boolean isDebugEnabled() {
		return loggerDelegate.isDebugEnabled();
	}

	public boolean isEnabledFor(Level level) {
		return loggerDelegate.isEnabledFor(level);
	}

	public boolean isTraceEnabled() {
		return loggerDelegate.isTraceEnabled();
	}

	public void trace(String message) {
		loggerDelegate.trace(message);
	}
	

	public void trace(String format, Object... args) {
		loggerDelegate.trace(messageFormat(format, args));
	}
	

	public void trace(Throwable t, String message) {
		loggerDelegate.trace(message, t);
	}

	public void warn(String message) {
		loggerDelegate.warn(message);
	}

	@Deprecated
	public void warn(String message, Throwable t) {
		// Same resolution as the deprecated error overload: the throwable becomes the logged
		// cause.
		warn(t, message);
	}

	public void warn(String format, Object... args) {
		loggerDelegate.warn(messageFormat(format, args));
	}
  
	public void warn(Throwable t, String message) {
		loggerDelegate.warn(message, t);
	}

	public void warn(Throwable t, String format, Object... args) {
		loggerDelegate.warn(messageFormat(format, args), t);
	}
  
  public void log(Priority p, String message) {
    loggerDelegate.log(p, message);
  }
  
  public void log(Priority p, String format, Object... args) {
    // Priority is log4j's level type and Level extends it, so a value such as Level.INFO can be
    // passed.
    loggerDelegate.log(p, messageFormat(format, args));
  }
}
