/*
 * Runs a Chain of Commands on shared thread pools and reports progress as Messages on a status
 * queue. Callers either run executeTask on their own thread or call executeAsyncTask, which hands
 * the same work to the static chain pool and returns the queue at once. execute dequeues commands,
 * submits them to the command pool through a per-instance completion service, and collects results
 * in batches, storing each in the chain's results map and completed list and posting one message
 * per command. When a failure, panic or cancellation asks for rollback, rollBack waits for
 * still-running commands and then undoes completed ones, newest first, back to a Commit. The
 * workflow lock, when one was given, is released once execution ends.
 */
package com.zalsara.hi.utils;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

public class ExecutionManager {

   private static final Logger logger = Logger.getLogger(ExecutionManager.class);
   /**
    * Start time in milliseconds; it serves as the timestamp in every Message and as the suffix of
    * the log prefixes.
    */
   private final long started = System.currentTimeMillis();
   /**
    * Both pools are static, so every ExecutionManager shares them; their sizes and idle timeouts
    * are read from ExecutionManagerConfig once, when the class loads.
    */
   private static final ThreadPoolExecutor chainPool = ExecutorUtil.newThreadPoolWithCoreTimeout(
         "ExecutionManagerChainPool", ExecutionManagerConfig.getMaxChainThreads(),
         ExecutionManagerConfig.getThreadTimeoutSeconds());
   private static final ThreadPoolExecutor commandPool = ExecutorUtil.newThreadPoolWithCoreTimeout(
         "ExecutionManagerCommandPool", ExecutionManagerConfig.getMaxCommandThreads(),
         ExecutionManagerConfig.getThreadTimeoutSeconds());
   /**
    * Wraps the shared command pool, but take and poll only return futures submitted through this
    * instance, so batches of different managers don't mix.
    */
   private final CompletionService<CommandResult<?>> completionService;
   private final Chain chain;
   /**
    * Unbounded queue read by the caller; the constructor seeds it with the chain's current state
    * so a reader sees a message before execution begins.
    */
   private final BlockingQueue<Message> statusQueue = new LinkedBlockingQueue<Message>();

   // first failure
   private Exception failedCommandException;
   /**
    * Both may be null, as with the one-argument constructor; the lock is released only when both
    * are present.
    */
   private final WorkflowLock lock;
   private final WorkflowLockManager lockManager;
   @GuardedBy("this")
   private volatile int percentComplete;
   /**
    * Volatile so a cancel() from another thread is seen by the executing thread, which checks it
    * before starting and after each pass of the main loop.
    */
   private volatile boolean cancel = false;

   public ExecutionManager(Chain chain) {
      this(chain, null, null);
   }

   public ExecutionManager(Chain chain, WorkflowLock taskLock, WorkflowLockManager lockMgr) {
      this.chain = chain;
      lock = taskLock;
      lockManager = lockMgr;
      completionService = new ExecutorCompletionService<CommandResult<?>>(commandPool);
      // The initial message carries the chain's state at construction, normally before RUNNING is
      // set.
      statusQueue.add(Message.newUpdateMessage(chain.getId(), started, chain.getOperationState()));
   }

   /**
    * Returns the queue immediately; messages keep arriving while the pool thread works through the
    * chain.
    */
   public BlockingQueue<Message> executeAsyncTask() {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            try {
               // Exceptions are logged and swallowed; other Throwables are logged and rethrown on
               // the pool thread.
               executeTask();
            } catch (Exception e) {
               logger.error(e, "executeAsyncTask.runnable: caught exception while running {0}", chain.getId());
            } catch (Throwable t) {
               logger.error(t, "executeAsyncTask.runnable: caught THROWABLE while running {0}", chain.getId());
               throw t;
            }
         }
      };
      chainPool.execute(task);
      return statusQueue;
   }

   public void executeTask() {
      // The finally block releases the lock even when execute throws.
      try {
         execute();
      } finally {
         // release the workflow lock, if one was given
         if (lockManager != null && lock != null) {
            lockManager.releaseLock(lock);
         }
      }
   }

   private void execute() {
      String logPrefix = String.format("executeTask-%d", started);
      logger.debug("{0}: called on {1}", logPrefix, chain.getId());

      // check for cancellation
      if (cancel && chain.getOperationState() == OperationState.WAITING) {
         logger.debug("{0}: Cancelled before execute", logPrefix);
         statusQueue.add(new Message(chain.getId(), started, OperationState.CANCELED, new CancellationException(),
               started));
         chain.setOperationState(OperationState.CANCELED);
         chain.cleanUp();
         return;
      }

      // process chain
      chain.setOperationState(OperationState.RUNNING);
      statusQueue.add(Message.newUpdateMessage(chain.getId(), started, OperationState.RUNNING));
      Command cmd = null;
      CommandResult<?> returnedCmdResult;
      int submitted = 0;
      int returned = 0;
      // Captured once before the loop and used as the denominator for percent complete; when it is
      // zero the loop body never runs, so there is no division by zero.
      int totalCommands = chain.getCommands().size();
      int lastSize;
      boolean majorCommandFailed = false;

      while (!chain.getCommands().isEmpty()) {
         try {
            // If the dequeue is interrupted, no command is processed in this pass.
            cmd = chain.dequeueCommand();
         } catch (InterruptedException e) {
            logger.warn("{0}: InterruptedException while waiting for submitted command.", logPrefix);
            cmd = null;
         }
         if (cmd != null) {
            // Every command shares the chain's results map, so it can read the results of commands
            // that finished before it.
            cmd.setResults(chain.getResults());
            cmd.setMessageQueue(statusQueue);
            try {
               logger.debug("{0}: Submitting command {1}.", logPrefix, cmd.getName());
               completionService.submit(cmd);
               submitted++;
            } catch (RejectedExecutionException e) {
               logger.error(e, "{0}: Unable to submit command {1}.", logPrefix, cmd.getName());
               // panic requests rollback, so the loop stops at the end of this pass.
               panic();
            }
            // if a command is sequential, the last command, or followed by a
            // command of a different type, retrieve all submitted commands and
            // process them together. otherwise continue adding commands to the pool
            if (cmd.isSequential() || chain.getCommands().isEmpty() ||
                  !cmd.getClass().equals(chain.getCommands().peek().getClass())) {
               Future<CommandResult<?>> future;
               returnedCmdResult = null;

               // Takes exactly as many futures as were submitted since the last batch; the
               // completion service hands them back in completion order, not submission order.
               for (returned = 0; returned < submitted; returned++) {
                  future = null;
                  // Each CountDown allows ten attempts with no sleep; take and get block, so only
                  // interruptions use up attempts.
                  CountDown deadManCommand = new CountDown(10);
                  CountDown deadManFuture = new CountDown(10);

                  while (future == null && deadManFuture.keepGoing()) {
                     try {
                        logger.debug("{0}: Waiting for future from command {1}.", logPrefix, cmd.getName());
                        future = completionService.take();
                     } catch (InterruptedException e) {
                        logger.warn("{0}: InterruptedException while waiting for future.", logPrefix);
                     }
                  }
                  // If all ten attempts were interrupted without a future, the chain panics.
                  if (future != null) {
                     while (returnedCmdResult == null && deadManCommand.keepGoing()) {
                        try {
                           logger.debug("{0}: Waiting for result from command {1}.", logPrefix, cmd.getName());
                           returnedCmdResult = future.get();
                        } catch (ExecutionException e) {
                           // a bad thing happened. this is handled in the
                           // block below this try catch
                           statusQueue.add(Message.newErrorMessage(chain.getId(), started, e));
                           logger.error(e, "{0}: Unexpected exception in command thread.", logPrefix);
                           // The ExecutionException is wrapped in an ErredCommand result so the
                           // reporting code below treats it as a failed command, stored under the
                           // ErredCommand's id.
                           returnedCmdResult = new CommandResult<Void>(new ErredCommand(), e);
                        } catch (InterruptedException e) {
                           logger.warn("{0}: InterruptedException while waiting for command.", logPrefix);
                        }
                     }
                     if (returnedCmdResult != null) {
                        logger.debug("{0}: Processing result from command {1}.", logPrefix, cmd.getName());
                        lastSize = chain.getCommands().size();
                        // Example: with 10 commands and 4 still queued the value is (10 - 4) * 100
                        // / 10 = 60; with none dequeued beyond the batch it is 0.
                        if (lastSize == totalCommands) {
                           setPercentComplete(0);
                        } else {
                           setPercentComplete(((totalCommands - lastSize) * 100) / totalCommands);
                        }
                        // Results are keyed by the id copied from the command when its
                        // CommandResult was built.
                        chain.getResults().put(returnedCmdResult.getId(), returnedCmdResult);
                        chain.getCompleted().add(returnedCmdResult.getCommand());
                        logger.debug(
                              "{0}: Added result from command {1} to chain.results. Id: {2}, Result: {3}.",
                              logPrefix, cmd.getName(), returnedCmdResult.getId(), returnedCmdResult.getResult());
                        if (returnedCmdResult.getException() != null) {
                           logger.error("{0}: {1} has reported an exception.", logPrefix,
                                 returnedCmdResult.getCommand());
                           // In stop-on-failure mode any exception triggers rollback, and only the
                           // first failure in the batch is kept.
                           if (chain.isStopChainOnCommandFailure()) {
                              chain.setNeedsRollback(true);
                              if (failedCommandException == null) {
                                 failedCommandException = returnedCmdResult.getException();
                              }
                           }
                           else if (!chain.isStopChainOnCommandFailure() && 
                                 returnedCmdResult.getCommand().getCommandSeverity() ==
                                 CommandSeverity.MAJOR) { 
                              // Without stop-on-failure only MAJOR failures are remembered, and
                              // they force rollback only after the whole chain has run; failures
                              // of other severities are reported and otherwise ignored.
                              majorCommandFailed = true;
                           }
                           statusQueue.add(Message.newErrorMessage(returnedCmdResult.getCommand().getName(), started,
                                 returnedCmdResult.getException()));
                        } else {
                           statusQueue.add(Message.newUpdateMessage(returnedCmdResult.getCommand().getName(), started,
                                 OperationState.SUCCESS));
                        }
                        // Cleared so the get loop for the next future in the batch runs.
                        returnedCmdResult = null;
                     } else {
                        panic();
                     }
                  } else {
                     panic();
                  }
               }
               // Resets the batch count so the next batch waits only for its own commands.
               submitted = 0;
            }
         }
         if (cancel) {
            // A cancel noticed after any pass turns into a rollback of the work done so far.
            chain.setNeedsRollback(true);
         }
         try {
            // The chain is persisted after every pass, whether or not a batch was collected.
            chain.persist();
         } catch (IOException ex) {
            logger.error("{0}: Unable to persist chain due to {1}", logPrefix, ex.getMessage());
         }
         if (chain.needsRollback()) {
            // Leaves any remaining commands unrun.
            break;
         }
      }

      if (majorCommandFailed) {
         // The deferred MAJOR failure triggers rollback only once every command has run.
         chain.setNeedsRollback(true);
      }
      if (chain.needsRollback()) {
         rollBack();
         // When a cancel and a failure both occurred, the chain ends CANCELED rather than ERROR.
         if (cancel) {
            statusQueue.add(new Message(chain.getId(), started, OperationState.CANCELED, new CancellationException(),
                  started));
            chain.setOperationState(OperationState.CANCELED);
         } else {
            statusQueue.add(Message.newErrorMessage(chain.getId(), started,
                  new IllegalStateException("An error has occurred.")));
            chain.setOperationState(OperationState.ERROR);
         }
      } else {
         statusQueue.add(Message.newUpdateMessage(chain.getId(), started, OperationState.SUCCESS));
         chain.setOperationState(OperationState.SUCCESS);
         setPercentComplete(100);
      }
      // Cleanup runs on every path that reaches the end; the early-cancel path cleans up on its
      // own.
      chain.cleanUp();
   }

   /**
    * This marks the chain ERROR, cleans up and asks for a rollback, so the loop stops after the
    * current pass and the chain ends in ERROR.
    */
   private void panic() {
      statusQueue.add(Message.newErrorMessage(chain.getId(), started,
            new IllegalStateException("Panic: Unknown state.")));
      chain.setOperationState(OperationState.ERROR);
      chain.setNeedsRollback(true);
      chain.cleanUp();
   }

   /**
    * Rolls back the chain if possible.
    */
   @VisibleForTesting
   public void rollBack() {
      String logPrefix = String.format("rollBack-%d", started);
      logger.debug("{0}: called on {1}", logPrefix, chain.getId());
      Future<CommandResult<?>> leftover;
      boolean moreToTake = true;
      Command cmd = null;

      // First phase: drains the completion service with one-second polls until a poll returns
      // nothing, adding each finished command to the completed list so it is undone too; an
      // interrupted poll simply polls again.
      while (moreToTake) {
         leftover = null;

         try {
            logger.debug("{0}: Looking for any commands that needed to stop executing.", logPrefix);
            // if any tasks are still running, wait for them.
            leftover = completionService.poll(1, TimeUnit.SECONDS);
            if (leftover != null) {
               try {
                  // If get throws, that command is not added and so is not rolled back.
                  chain.getCompleted().add(leftover.get().getCommand());
               } catch (Exception e) {
                  // don't really do anything with this as it just means we 
                  // couldn't get a Command out of the Future which happens
                  // if there is an unexpected exception while finishing 
                  // the running thread.
                  logger.warn("{0}: Unexpected exception while cleaning up running threads. {1}", logPrefix,
                        e.getLocalizedMessage());
               }
            } else {
               moreToTake = false;
            }
         } catch (InterruptedException e) {
            // don't go higher
            logger.info("{0}: InterruptedException while waiting for leftover commands.", logPrefix);
         }
      }

      // Second phase: pops from the end of the completed list, so the newest command is undone
      // first.
      while (!chain.getCompleted().isEmpty()) {
         cmd = chain.getCompleted().removeLast();
         // Commands that are null or not complete are removed without being rolled back.
         if (cmd != null && cmd.isComplete()) {
            // don't roll back the commit - that is just a marker
            if (cmd instanceof Commit) {
               // Stops at the newest Commit: commands completed before it stay in the list and are
               // not undone, so hasRollBackCompleted then returns false.
               break;
            } else {
               // we ignore exceptions rolling back a single command
               // and just move on
               try {
                  cmd.rollBack();
               } catch (Exception ex) {
                  logger.error(ex, "{0}: Error rolling back command {1}.", logPrefix,
                        cmd.getName());
               }
               try {
                  // Persisting after each undo keeps the stored chain in step with how far
                  // rollback has got.
                  chain.persist();
               } catch (IOException e) {
                  logger.error(e, "{0}: Unable to persist chain.", logPrefix);
               }
            }
         }
      }
   }

   boolean hasRollBackCompleted() {
      // True only when every completed command has been removed from the list.
      return chain.getCompleted().isEmpty();
   }

   /**
    * The OperationState is the current state of this Task. This method should never return null.
    * 
    * @return the operationState
    */
   @GuardedBy("this")
   public synchronized OperationState getOperationState() {
      return chain.getOperationState();
   }

   /**
    * Only sets the flag; the effect comes at the checks in execute.
    */
   public void cancel() {
      cancel = true;
   }

   /**
    * @return the percentComplete
    */
   @GuardedBy("this")
   public synchronized int getPercentComplete() {
      return percentComplete;
   }

   /**
    * @param percentComplete the percentComplete to set
    */
   @GuardedBy("this")
   private synchronized void setPercentComplete(int percentComplete) {
      this.percentComplete = percentComplete;
   }

   Collection<Command> getCompleted() {
      // A read-only view of the chain's list, not a copy, so later changes in the chain show
      // through it.
      return Collections.unmodifiableCollection(chain.getCompleted());
   }

   /**
    * Add a Command to the List of Commands to be executed by this Task.
    * 
    * @param cmd the cmd to add
    * @throws IllegalStateException if the operation state is not WAITING
    */
   @GuardedBy("this")
   @Deprecated
   public synchronized void addCommand(Command cmd) {
      OperationState state = chain.getOperationState();
      // Commands may be added only before execution begins; the check reads the chain's state
      // under this object's lock.
      if (OperationState.WAITING == state) {
         chain.addCommand(cmd);
      } else {
         throw new IllegalStateException("Unable to add commands unless the OperationState is equal to WAITING.");
      }
   }

   public AbstractMap<String, CommandResult<?>> getResults() {
      // A snapshot copy; results added after the call are not reflected in the returned map.
      AbstractMap<String, CommandResult<?>> map = new ConcurrentHashMap<String, CommandResult<?>>();
      map.putAll(chain.getResults());
      return map;
   }

   public BlockingQueue<Message> getStatusQueue() {
      return statusQueue;
   }

   /**
    * @return the failedCommandException
    */
   public Exception getFailedCommandException() {
      // Set only in stop-on-failure mode and only for the first failing result; otherwise it stays
      // null.
      return failedCommandException;
   }

   @Deprecated
   public String getId() {
      return chain.getId();
   }

   /** @return the {@link WorkflowLock} associated with this execution. */
   public WorkflowLock getLock() {
      return lock;
   }

   /** Stands in for a command whose thread ended with an unexpected exception. */
   private static class ErredCommand extends Command {

      private static final long serialVersionUID = 3357458114768454237L;

      ErredCommand() {
         // Uses the single-argument Command constructor with the class's simple name.
         super(ErredCommand.class.getSimpleName());
      }

      @Override
      public CommandResult<?> execute() {
         // If ever run, it reports a failure with an empty Exception.
         return new CommandResult<Void>(this, new Exception());
      }

      @Override
      public void rollBack() {}

      @Override
      public boolean isSequential() {
         // Sequential, like Commit.
         return true;
      }
   }
}
