/*
 * Extends Message with a CommandResult of type T, set through the protected constructor and read
 * back with getResult.
 */
package com.zalsara.hi.utils;

public class MessageTester<T> extends Message {

	private static final long serialVersionUID = 2321319013760183743L;
	private final CommandResult<T> result;

	protected MessageTester(String name, long started, OperationState status, Throwable throwable, long updated, CommandResult<T> result) {
		super(name, started, status, throwable, updated);
		this.result = result;
	}

	public CommandResult<T> getResult() {
		return result;
	}

}
