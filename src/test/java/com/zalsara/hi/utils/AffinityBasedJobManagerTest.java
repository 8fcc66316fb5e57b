/*
 * Tests AffinityBasedJobManager, which takes a map from key to a queue of Runnables, a thread
 * count and an optional third bound, and reports how a run ended through the state execute
 * returns. The tests cover four endings: COMPLETE once every task ran exactly once, ERROR when a
 * task throws, TIMEOUT on a task that blocks, and CANCELLED when cancel is called while a queue is
 * still running.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AffinityBasedJobManagerTest {

  /**
   * Counts the latch down so a waiting test knows the task has started, then sleeps 20 s, far
   * longer than any wait in these tests; on interrupt it only restores the flag.
   */
  private static Runnable blocker(CountDownLatch started) {
    return () -> {
      started.countDown();
      try {
        Thread.sleep(20000);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    };
  }

  @Test
  void runsEveryTaskOnceAndRefusesASecondExecute() {
    AtomicInteger[] runs = new AtomicInteger[6];
    Map<String, Queue<Runnable>> tasks = new HashMap<String, Queue<Runnable>>();
    for (int i = 0; i < runs.length; i++) {
      AtomicInteger count = runs[i] = new AtomicInteger();
      // Indices 0 to 2 go to "first" and 3 to 5 to "second". Each task increments its own counter,
      // so a task run twice or never shows up as a count other than 1.
      tasks.computeIfAbsent(i < 3 ? "first" : "second", k -> new LinkedList<Runnable>()).add(count::incrementAndGet);
    }
    AffinityBasedJobManager manager = new AffinityBasedJobManager(tasks, 2);
    assertEquals(AffinityBasedJobState.COMPLETE, manager.execute());
    for (AtomicInteger count : runs) {
      assertEquals(1, count.get());
    }
    // A manager runs only once: a second execute is expected to throw, as is building one from a
    // null map.
    assertThrows(IllegalStateException.class, manager::execute);
    assertThrows(IllegalStateException.class, () -> new AffinityBasedJobManager(null, 2));
  }

  @Test
  void aTaskThatThrowsEndsInErrorAfterTheOtherTasksRan() {
    AtomicInteger runs = new AtomicInteger();
    Map<String, Queue<Runnable>> tasks = new HashMap<String, Queue<Runnable>>();
    tasks.put("first", new LinkedList<Runnable>());
    tasks.get("first").add(() -> {
      throw new IllegalStateException("task failed");
    });
    tasks.get("first").add(runs::incrementAndGet);
    tasks.put("second", new LinkedList<Runnable>());
    tasks.get("second").add(runs::incrementAndGet);
    // With one thread, the throwing task at the head of "first" does not stop the task behind it
    // nor the "second" queue: runs reaches 2 and the state is ERROR.
    assertEquals(AffinityBasedJobState.ERROR, new AffinityBasedJobManager(tasks, 1).execute());
    assertEquals(2, runs.get());
  }

  @Test
  void timesOutOnATaskThatBlocks() {
    Map<String, Queue<Runnable>> tasks = new HashMap<String, Queue<Runnable>>();
    tasks.put("slow", new LinkedList<Runnable>());
    tasks.get("slow").add(blocker(new CountDownLatch(1)));
    // The third argument, 1, bounds the run, so the 20-second blocker must end it in TIMEOUT.
    assertEquals(AffinityBasedJobState.TIMEOUT, new AffinityBasedJobManager(tasks, 1, 1).execute());
  }

  @Test
  void cancelStopsTheQueue() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    AtomicBoolean laterRan = new AtomicBoolean();
    Map<String, Queue<Runnable>> tasks = new HashMap<String, Queue<Runnable>>();
    tasks.put("queue", new LinkedList<Runnable>());
    tasks.get("queue").add(blocker(started));
    tasks.get("queue").add(() -> laterRan.set(true));
    AffinityBasedJobManager manager = new AffinityBasedJobManager(tasks, 1);
    Thread canceller = new Thread(() -> {
      try {
        // Cancels only after the blocker has started, so cancel lands while the first task runs
        // rather than before execute.
        if (started.await(5, TimeUnit.SECONDS)) {
          manager.cancel();
        }
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    canceller.start();
    assertEquals(AffinityBasedJobState.CANCELLED, manager.execute());
    // The 200 ms pause gives the second task time to run had cancel not stopped the queue, so
    // laterRan staying false is meaningful.
    Thread.sleep(200);
    assertTrue(started.getCount() == 0);
    assertFalse(laterRan.get());
  }
}
