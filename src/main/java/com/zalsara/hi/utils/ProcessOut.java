/*
 * Holds the result of one command: its exit code, the captured output lines, a timed-out flag and
 * a Scanner over the raw output. The accessors are synchronized because ProcessFactory sets the
 * flag from its timer thread while the calling thread reads it.
 */
package com.zalsara.hi.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ProcessOut {
	/**
	 * Stays null until an exit code is recorded.
	 */
	private Integer returnCode = null;
	private final List<String> stdOutAndErr = new ArrayList<String>();
	private boolean timedOut = false;
	private Scanner scanner;

	synchronized public Integer getReturnCode() {
		return returnCode;
	}
	synchronized public void setReturnCode(Integer returnCode) {
		this.returnCode = returnCode;
	}
	/**
	 * Returns the list itself, which ProcessFactory fills in place.
	 */
	synchronized public List<String> getStdOutAndErr() {
		return stdOutAndErr;
	}
	synchronized Scanner getScanner() {
		return scanner;
	}
	synchronized void setScanner(Scanner scanner) {
		this.scanner = scanner;
	}
	synchronized public boolean isTimedOut() {
		return timedOut;
	}
	synchronized public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	/**
	 * Joins lines with no separator, so ["a", "b"] gives "ab".
	 */
	synchronized public String getStdOutAndErrAsString () {
		StringBuilder output = new StringBuilder();
		for (String line : stdOutAndErr) {
			output.append(line);
		}
		return output.toString();
	}

	@Override
	synchronized public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProcessOut [returnCode=");
		builder.append(returnCode);
		builder.append(", stdOutAndErr=");
		builder.append(stdOutAndErr);
		builder.append(", timedOut=");
		builder.append(timedOut);
		builder.append("]");
		return builder.toString();
	}
}
