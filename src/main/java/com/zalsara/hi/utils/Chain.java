/*
 * Holds a named, serializable sequence of commands together with the bookkeeping needed to run
 * them: pending and processed queues, a completed deque, a results map, a rollback flag and an
 * operation state. Commands can be added only while the state is WAITING, which every constructor
 * sets. dequeueCommand blocks until a command is pending and records it as processed. Persistence
 * and cleanup are delegated to a Persister, which is a NoPersister unless one is given.
 */
package com.zalsara.hi.utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.jcip.annotations.GuardedBy;

public class Chain implements Serializable {
  private static final long serialVersionUID = 3069404426251892694L;

  private final String id;
  private final String name;
  private Persister persister;
  /**
   * Defaults to true; only the four-argument constructor and the setter change it.
   */
  private boolean stopChainOnCommandFailure = true;

  // Thread safe changes to this variable requires the Chain's synchronized lock. That is, synchronized (this)
  private final BlockingQueue<Command> commands = new LinkedBlockingQueue<Command>();
  /**
   * Every command handed out by dequeueCommand, in the order it was taken.
   */
  private final BlockingQueue<Command> processedCommands = new LinkedBlockingQueue<Command>();
  private final Deque<Command> completed = new ArrayDeque<>();
  private final Map<String, CommandResult<?>> results = new ConcurrentHashMap<String, CommandResult<?>>();
  private boolean needsRollback;

  /**
   * Read and written only through the synchronized accessors, so addCommand's state check cannot
   * interleave with a state change.
   */
  @GuardedBy("this")
  private volatile OperationState operationState;

  public Chain(String id) {
    this(id, id);
  }

  public Chain(String id, String name) {
    this(id, name, new NoPersister());
  }

  public Chain(String id, String name, Persister persister) {
    this.id = id;
    this.name = name;
    this.persister = persister;
    setOperationState(OperationState.WAITING);
  }

  public Chain(String id, String name, Persister persister, boolean stopChainOnCommandFailure) {
    this(id, name, persister);
    this.stopChainOnCommandFailure = stopChainOnCommandFailure;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @GuardedBy("this")
  public synchronized void addCommand(Command cmd) {
    if (OperationState.WAITING == operationState) {
      commands.add(cmd);
    }
    else {
      throw new IllegalStateException("Unable to add commands unless the OperationState is equal to WAITING.");
    }
  }

  public BlockingQueue<Command> getCommands() {
    return commands;
  }

  public Command dequeueCommand() throws InterruptedException {
    // take() blocks until a command is queued; if the thread is interrupted, the exception
    // propagates and nothing is recorded as processed.
    Command cmd = commands.take();
    addToProcessedCommands(cmd);
    return cmd;
  }

  public BlockingQueue<Command> getProcessedCommands() {
    return processedCommands;
  }

  private void addToProcessedCommands(Command cmd) {
    processedCommands.add(cmd);
  }

  Deque<Command> getCompleted() {
    return completed;
  }

  /**
   * Convenience method for getting results of the complete chain.
   * @return the results map for all the commands.
   */
  public Map<String, CommandResult<?>> getResults() {
    return results;
  }

  @GuardedBy("this")
  public synchronized OperationState getOperationState() {
    return operationState;
  }

  @GuardedBy("this")
  synchronized void setOperationState(OperationState state) {
    operationState = state;
  }

  /**
   * Tracks whether commands needs to undo their changes because of a failure in it or some earlier
   * command.
   */
  boolean needsRollback() {
    return needsRollback;
  }

  /**
   * Changes the need for rollback
   * @param needsRollback - whether the chain should rollback its changes.
   */
  void setNeedsRollback(boolean needsRollback) {
    this.needsRollback = needsRollback;
  }

  public boolean isStopChainOnCommandFailure() {
    return stopChainOnCommandFailure;
  }

  public void setStopChainOnCommandFailure(boolean stopChainOnCommandFailure) {
    this.stopChainOnCommandFailure = stopChainOnCommandFailure;
  }

  public void setPersister(Persister persister) {
    this.persister = persister;
  }

  /**
   * Hands the whole chain to the persister, whose IOException reaches the caller.
   */
  void persist() throws IOException {
    persister.persist(this);
  }

  void cleanUp() {
    persister.cleanUp(this);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Chain [");
    builder.append("id=");
    builder.append(id);
    builder.append(", name=");
    builder.append(name);
    builder.append("]");
    return builder.toString();
  }

}
