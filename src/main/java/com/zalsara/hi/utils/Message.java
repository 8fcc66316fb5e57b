/*
 * An immutable, serializable status record for an execution, holding a text, an OperationState, an
 * optional Throwable, a start time and an update time. The factories stamp updated with the
 * current epoch milliseconds, while started comes from the caller. newErrorMessage fixes the state
 * to ERROR, and newUpdateMessage leaves the throwable null.
 */
package com.zalsara.hi.utils;

import java.io.Serializable;
import java.text.MessageFormat;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides status information about an execution.
 */
@ThreadSafe
public class Message implements Serializable {

	private static final long serialVersionUID = -563783068497335862L;
	private final String messageString;
	private final OperationState status;
	private final Throwable throwable;
	private final long started;
	private final long updated;

	public static Message newUpdateMessage(String messageString, long started, OperationState status) {
		return new Message(messageString, started, status, null, System.currentTimeMillis());
	}

	public static Message newErrorMessage(String messageString, long started, Throwable throwable) {
		return new Message(messageString, started, OperationState.ERROR, throwable, System.currentTimeMillis());
	}

	/**
	 * Protected so subclasses can add fields; values are stored as given, with no null checks.
	 */
	protected Message(String name, long started, OperationState status, Throwable throwable, long updated) {
		this.messageString = name;
		this.status = status;
		this.throwable = throwable;
		this.started = started;
		this.updated = updated;
	}

	public OperationState getStatus() {
		return status;
	}

	public long getStarted() {
		return started;
	}

	public String getMessageString() {
		return messageString;
	}

	public long getUpdated() {
		return updated;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		// MessageFormat prints the long times with locale grouping, e.g. 1,234,567, and prints a
		// null throwable as null.
		return MessageFormat.format("Message [name={0}, status={1}, throwable={2}, started={3}, updated={4}]", messageString, status, throwable, started, updated);
	}

}
