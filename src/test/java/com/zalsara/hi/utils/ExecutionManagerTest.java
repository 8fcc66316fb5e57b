/*
 * Tests ExecutionManager on chains built from Step, Meet, Gate and Peek commands, which record
 * what ran and what was rolled back in static shared lists. The tests cover synchronous and
 * asynchronous runs, and parallel batches of non-sequential commands of one class. They also check
 * rollback order after failures, cancel before and during a run, file persistence while a chain
 * runs, and interrupts. Workflow locks and the three config keys are covered too. Because the
 * lists and latches are static, each test clears or sets them before relying on them.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecutionManagerTest {

   /**
    * Synchronized lists, because commands of a parallel batch add to them from pool threads.
    */
   static final List<String> executed = Collections.synchronizedList(new ArrayList<String>());
   static final List<String> rolledBack = Collections.synchronizedList(new ArrayList<String>());

   /**
    * A configurable command with an optional delay. Its execute records its id and returns either
    * an exception result or its id in upper case, so "a" gives "A"; rollBack records the id in
    * rolledBack.
    */
   static class Step extends Command {
      private static final long serialVersionUID = 1L;
      private final boolean fail;
      private final boolean sequential;
      private final CommandSeverity severity;
      private long delayMs;

      Step(String id) {
         this(id, false, true, CommandSeverity.MAJOR);
      }

      Step(String id, boolean fail, boolean sequential, CommandSeverity severity) {
         super(id, "Step " + id);
         this.fail = fail;
         this.sequential = sequential;
         this.severity = severity;
      }

      /**
       * Returns this so a delay can be set inline while building a chain.
       */
      Step delayed(long ms) {
         delayMs = ms;
         return this;
      }

      @Override
      public CommandResult<?> execute() {
         try {
            // With no delay this sleeps 0 ms. An interrupt only restores the flag, so an
            // interrupted step still records itself and returns normally.
            Thread.sleep(delayMs);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         executed.add(getId());
         if (fail) {
            return new CommandResult<Void>(this, new IllegalStateException(getId() + " failed"));
         }
         return new CommandResult<String>(this, getId().toUpperCase());
      }

      @Override
      public void rollBack() {
         rolledBack.add(getId());
      }

      @Override
      public boolean isSequential() {
         return sequential;
      }

      @Override
      public CommandSeverity getCommandSeverity() {
         return severity;
      }
   }

   /**
    * Reset before each chain of Meets; a count of 2 makes each Meet wait for the other.
    */
   static CountDownLatch met;

   /** Succeeds only when the other Meet of its batch runs at the same time. */
   static class Meet extends Command {
      private static final long serialVersionUID = 1L;

      Meet(String id) {
         super(id);
      }

      @Override
      public CommandResult<Boolean> execute() {
         met.countDown();
         try {
            // await returns false after 5 s if the other Meet never counts down, so a serial run
            // ends with FALSE results instead of hanging.
            return new CommandResult<Boolean>(this, met.await(5, TimeUnit.SECONDS));
         } catch (InterruptedException e) {
            return new CommandResult<Boolean>(this, e);
         }
      }

      @Override
      public void rollBack() {}
   }

   /**
    * These latches are never reset, and counting down is permanent, so they work only for the one
    * test that uses Gate.
    */
   static final CountDownLatch gateEntered = new CountDownLatch(1);
   static final CountDownLatch gateRelease = new CountDownLatch(1);

   static class Gate extends Step {
      private static final long serialVersionUID = 1L;

      Gate(String id) {
         super(id);
      }

      @Override
      public CommandResult<?> execute() {
         // Tells the test the gate command is running, then blocks up to 5 s until the test
         // releases it, so a cancel can land while a command is in flight.
         gateEntered.countDown();
         try {
            gateRelease.await(5, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         return super.execute();
      }
   }

   static File persisted;
   static String persistedChainId;

   /** Reads the persisted chain while the chain is still running. */
   static class Peek extends Step {
      private static final long serialVersionUID = 1L;

      Peek(String id) {
         super(id);
      }

      @Override
      public CommandResult<?> execute() {
         // Reads the chain back from the file the FilePersister wrote; any read failure becomes an
         // error result for this command.
         try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(persisted))) {
            persistedChainId = ((Chain) in.readObject()).getId();
         } catch (Exception e) {
            return new CommandResult<Void>(this, e);
         }
         return super.execute();
      }
   }

   /** Interrupts the running chain's thread when it persists the chain for the second time. */
   static class InterruptingPersister extends NoPersister {
      private static final long serialVersionUID = 1L;
      private int calls;

      @Override
      public void persist(Object object) {
         // Counts persist calls on this instance and sets the interrupt flag of the calling thread
         // at the second one, so the run goes on with its thread interrupted.
         if (++calls == 2) {
            Thread.currentThread().interrupt();
         }
      }
   }

   static class TestLockManager extends WorkflowLockManager {
      TestLockManager(long lockTimeoutInSeconds, long secondsBetweenPolls) {
         super(lockTimeoutInSeconds, secondsBetweenPolls);
      }
   }

   @BeforeEach
   void clear() {
      executed.clear();
      rolledBack.clear();
   }

   private static Chain chain(String id, boolean stopOnFailure, Command... commands) {
      // NoPersister keeps runs from writing anything; stopOnFailure picks between stopping at the
      // first failure and running on.
      Chain chain = new Chain(id, id, new NoPersister(), stopOnFailure);
      for (Command command : commands) {
         chain.addCommand(command);
      }
      return chain;
   }

   private static List<Message> drainUntilEnd(BlockingQueue<Message> queue, String chainId) throws InterruptedException {
      List<Message> messages = new ArrayList<Message>();
      while (true) {
         // Polling for at most 10 s makes a chain that never ends fail the test rather than block
         // it. The loop stops at the chain's own message once its state is neither WAITING nor
         // RUNNING.
         Message message = queue.poll(10, TimeUnit.SECONDS);
         assertTrue(message != null, "chain did not end");
         messages.add(message);
         if (message.getMessageString().equals(chainId) && message.getStatus() != OperationState.WAITING
               && message.getStatus() != OperationState.RUNNING) {
            return messages;
         }
      }
   }

   @Test
   void runsChainSynchronouslyAndAsynchronously() throws Exception {
      ExecutionManager sync = new ExecutionManager(chain("sync", true, new Commit(), new Step("a"), new Step("b")));
      sync.executeTask();
      assertEquals(OperationState.SUCCESS, sync.getOperationState());
      assertEquals(100, sync.getPercentComplete());
      // Results are keyed by command id, and the Commit's key is Commit.COMMIT.
      assertEquals(Set.of(Commit.COMMIT, "a", "b"), sync.getResults().keySet());
      assertEquals("A", sync.getResults().get("a").getResult());

      ExecutionManager async = new ExecutionManager(chain("async", true, new Commit(), new Step("c")));
      List<Message> messages = drainUntilEnd(async.executeAsyncTask(), "async");
      assertEquals(OperationState.WAITING, messages.get(0).getStatus());
      assertEquals(OperationState.SUCCESS, messages.get(messages.size() - 1).getStatus());
      assertEquals("C", async.getResults().get("c").getResult());
      // executed is not cleared between the two runs, so it holds the steps of both in order.
      assertEquals(List.of("a", "b", "c"), executed);
   }

   @Test
   void runsCommandsOfOneClassInParallel() {
      // Both Meets get TRUE only if they count down the latch of 2 at the same time, which proves
      // the batch ran in parallel.
      met = new CountDownLatch(2);
      ExecutionManager manager = new ExecutionManager(chain("meet", true, new Commit(), new Meet("m1"), new Meet("m2")));
      manager.executeTask();
      assertEquals(OperationState.SUCCESS, manager.getOperationState());
      assertEquals(Boolean.TRUE, manager.getResults().get("m1").getResult());
      assertEquals(Boolean.TRUE, manager.getResults().get("m2").getResult());
   }

   @Test
   void namesEachBatchMessageAfterItsOwnCommandAndKeepsTheFirstFailure() {
      // a, b and c are non-sequential Steps of one class, so they form one batch. b fails at once
      // and c fails 300 ms later, so the failed exception must be b's. Each status message must
      // carry its own command's name.
      ExecutionManager manager = new ExecutionManager(chain("batch", true, new Commit(),
            new Step("a", false, false, CommandSeverity.MAJOR), new Step("b", true, false, CommandSeverity.MAJOR),
            new Step("c", true, false, CommandSeverity.MAJOR).delayed(300)));
      manager.executeTask();
      assertEquals("b failed", manager.getFailedCommandException().getMessage());
      Set<String> statuses = new HashSet<String>();
      // After a synchronous run the status queue still holds every message, and iterating reads
      // them without removing them.
      for (Message message : manager.getStatusQueue()) {
         statuses.add(message.getMessageString() + " " + message.getStatus());
      }
      assertTrue(statuses.containsAll(Set.of("Step a SUCCESS", "Step b ERROR", "Step c ERROR")), statuses.toString());
   }

   @Test
   void stopOnFailureRollsBackNewestFirstDownToTheCommit() {
      // x runs before the Commit and is never rolled back. f fails and, with stopOnFailure, stops
      // the chain even though its severity is MINOR, so z never runs, and f, b and a are undone
      // newest first.
      ExecutionManager manager = new ExecutionManager(chain("stop", true, new Step("x"), new Commit(), new Step("a"),
            new Step("b"), new Step("f", true, true, CommandSeverity.MINOR), new Step("z")));
      manager.executeTask();
      assertEquals(OperationState.ERROR, manager.getOperationState());
      assertEquals("f failed", manager.getFailedCommandException().getMessage());
      assertEquals(List.of("x", "a", "b", "f"), executed);
      assertEquals(List.of("f", "b", "a"), rolledBack);
   }

   @Test
   void continueModeRollsBackOnlyForMajorFailure() {
      // Without stopOnFailure, b still runs after f fails. A MAJOR failure then ends in ERROR and
      // rolls back every command after the Commit, b included, newest first; a MINOR one ends in
      // SUCCESS with nothing rolled back.
      ExecutionManager major = new ExecutionManager(chain("major", false, new Commit(), new Step("a"),
            new Step("f", true, true, CommandSeverity.MAJOR), new Step("b")));
      major.executeTask();
      assertEquals(OperationState.ERROR, major.getOperationState());
      assertEquals(List.of("a", "f", "b"), executed);
      assertEquals(List.of("b", "f", "a"), rolledBack);

      executed.clear();
      rolledBack.clear();
      ExecutionManager minor = new ExecutionManager(chain("minor", false, new Commit(), new Step("a"),
            new Step("f", true, true, CommandSeverity.MINOR), new Step("b")));
      minor.executeTask();
      assertEquals(OperationState.SUCCESS, minor.getOperationState());
      assertEquals(List.of("a", "f", "b"), executed);
      assertTrue(rolledBack.isEmpty());
   }

   @Test
   void panicAfterTenInterruptedWaitsEndsTheChainInError() throws Exception {
      ExecutionManager manager = new ExecutionManager(chain("panic", true, new Step("slow").delayed(500)));
      Thread runner = new Thread(manager::executeTask);
      runner.start();
      // Interrupts the runner every millisecond, so each of its waits is cut short, until the
      // state is ERROR or the thread ends.
      while (runner.isAlive() && manager.getOperationState() != OperationState.ERROR) {
         runner.interrupt();
         Thread.sleep(1);
      }
      runner.join(10000);
      assertEquals(OperationState.ERROR, manager.getOperationState());
   }

   @Test
   void cancelBeforeRunExecutesNothing() {
      ExecutionManager manager = new ExecutionManager(chain("cancel", true, new Commit(), new Step("a")));
      // Cancelling before executeTask is expected to end in CANCELED without running any command.
      manager.cancel();
      manager.executeTask();
      assertEquals(OperationState.CANCELED, manager.getOperationState());
      assertTrue(executed.isEmpty());
   }

   @Test
   void cancelDuringRunRollsBackWhatRan() throws Exception {
      ExecutionManager manager = new ExecutionManager(chain("during", true, new Commit(), new Step("a"),
            new Gate("gate"), new Step("b")));
      BlockingQueue<Message> queue = manager.executeAsyncTask();
      // Waits until the gate is running, cancels, then releases it. The gate finishes but b never
      // runs, and the two commands that ran are undone newest first.
      assertTrue(gateEntered.await(5, TimeUnit.SECONDS));
      manager.cancel();
      gateRelease.countDown();
      List<Message> messages = drainUntilEnd(queue, "during");
      assertEquals(OperationState.CANCELED, messages.get(messages.size() - 1).getStatus());
      assertEquals(List.of("a", "gate"), executed);
      assertEquals(List.of("gate", "a"), rolledBack);
   }

   @Test
   void filePersisterHoldsTheChainWhileItRuns(@TempDir Path dir) {
      // Kept in a static field so Peek, which runs inside the chain, can read the same file.
      persisted = dir.resolve("chain.ser").toFile();
      Chain chain = new Chain("persisted", "persisted", new FilePersister(persisted.getPath()));
      chain.addCommand(new Commit());
      chain.addCommand(new Step("a"));
      chain.addCommand(new Peek("peek"));
      ExecutionManager manager = new ExecutionManager(chain);
      manager.executeTask();
      assertEquals(OperationState.SUCCESS, manager.getOperationState());
      // Peek found the chain's id in the file during the run, and after success the file is
      // expected to be gone.
      assertEquals("persisted", persistedChainId);
      assertFalse(persisted.exists());
   }

   @Test
   void interruptedDequeueRunsNoCommandTwice() {
      // The interrupt set at the second persist call must not make any command run twice or the
      // chain fail.
      Chain chain = new Chain("interrupted", "interrupted", new InterruptingPersister());
      chain.addCommand(new Commit());
      chain.addCommand(new Step("a"));
      chain.addCommand(new Step("b"));
      ExecutionManager manager = new ExecutionManager(chain);
      manager.executeTask();
      assertEquals(OperationState.SUCCESS, manager.getOperationState());
      assertEquals(List.of("a", "b"), executed);
   }

   @Test
   void workflowLocksAreExclusiveAndReleasedWithTheChain() {
      // 600-second timeout and poll interval, so the reaper cannot expire the lock during the
      // test.
      TestLockManager lockManager = new TestLockManager(600, 600);
      WorkflowLock lock = new WorkflowLock("flow", Thread.currentThread());
      assertTrue(lockManager.obtainLock(lock));
      // A second lock on an id already held is refused; a null owner is accepted.
      assertFalse(lockManager.obtainLock(new WorkflowLock("flow", null)));

      // Given the held lock, the manager is expected to release it when the chain ends, after
      // which the id can be locked again.
      ExecutionManager manager = new ExecutionManager(chain("locked", true, new Commit()), lock, lockManager);
      manager.executeTask();
      assertNull(lockManager.getLock("flow"));
      assertTrue(lockManager.obtainLock(new WorkflowLock("flow", null)));
   }

   @Test
   void reaperReleasesExpiredLockAndALateReleaseKeepsTheNextHolder() throws Exception {
      CountDownLatch interrupted = new CountDownLatch(1);
      Thread owner = new Thread(() -> {
         try {
            Thread.sleep(20000);
         } catch (InterruptedException e) {
            interrupted.countDown();
         }
      });
      owner.start();
      // A 1-second timeout and a 1-second poll let the reaper expire the lock and interrupt the
      // owner's 20-second sleep within the 10-second wait.
      TestLockManager lockManager = new TestLockManager(1, 1);
      WorkflowLock expired = new WorkflowLock("expiring", owner);
      assertTrue(lockManager.obtainLock(expired));
      assertTrue(interrupted.await(10, TimeUnit.SECONDS));
      assertNull(lockManager.getLock("expiring"));

      WorkflowLock next = new WorkflowLock("expiring", null);
      assertTrue(lockManager.obtainLock(next));
      // Releasing the stale lock after a new holder took the id must leave the new holder in
      // place.
      lockManager.releaseLock(expired);
      assertEquals(next, lockManager.getLock("expiring"));
   }

   @Test
   void setConfigReadsItsThreeKeys() {
      Properties props = new Properties();
      // The values are stored as strings, and the getters are expected to return them as numbers.
      props.put(ExecutionManagerConfig.MAX_CHAIN_THREADS_KEY, "5");
      props.put(ExecutionManagerConfig.MAX_COMMAND_THREADS_KEY, "13");
      props.put(ExecutionManagerConfig.THREAD_TIMEOUT_SECONDS_KEY, "61");
      try {
         ExecutionManagerConfig.setConfig(props);
         assertEquals(5, ExecutionManagerConfig.getMaxChainThreads());
         assertEquals(13, ExecutionManagerConfig.getMaxCommandThreads());
         assertEquals(61, ExecutionManagerConfig.getThreadTimeoutSeconds());

         props.remove(ExecutionManagerConfig.THREAD_TIMEOUT_SECONDS_KEY);
         // With the timeout key missing, setConfig is expected to throw NumberFormatException.
         assertThrows(NumberFormatException.class, () -> ExecutionManagerConfig.setConfig(props));
      } finally {
         // Puts back 4, 12 and 60, so later tests do not see 5, 13 and 61.
         props.put(ExecutionManagerConfig.MAX_CHAIN_THREADS_KEY, "4");
         props.put(ExecutionManagerConfig.MAX_COMMAND_THREADS_KEY, "12");
         props.put(ExecutionManagerConfig.THREAD_TIMEOUT_SECONDS_KEY, "60");
         ExecutionManagerConfig.setConfig(props);
      }
   }
}
