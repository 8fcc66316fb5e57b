/*
 * Tests BatchRunnable, where submit returns a future per key and run passes every pending key as
 * one set to the batch function. Each future is then completed from the returned BatchResult, with
 * a value or an exception, or is left pending when its key is deferred. Every call's key set is
 * stored in calls, so tests can check both how many batch calls happened and which keys each one
 * got.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class BatchRunnableTest {

  private final List<Set<String>> calls = new ArrayList<>();

  /**
   * The failing key gets an exception, and the deferred key is deferred only on the first call,
   * since calls.size() is 1 just after that call is recorded. The omitted key is left out of the
   * result, and every other key maps to its length, so "abc" gives 3.
   */
  private BatchRunnable<String, Integer> runnable(String failing, String deferred, String omitted) {
    return new BatchRunnable<>(keys -> {
      // Set.copyOf keeps a snapshot of the keys as passed to this call.
      calls.add(Set.copyOf(keys));
      BatchRunnable.BatchResult<String, Integer> result = new BatchRunnable.BatchResult<>();
      for (String key : keys) {
        if (key.equals(failing)) {
          result.setException(key, new IllegalStateException(key));
        } else if (key.equals(deferred) && calls.size() == 1) {
          result.defer(key);
        } else if (!key.equals(omitted)) {
          result.setValue(key, key.length());
        }
      }
      return result;
    });
  }

  @Test
  void servesAllSubmittedKeysWithOneCall() throws Exception {
    BatchRunnable<String, Integer> runnable = runnable(null, null, null);
    ListenableFuture<Integer> first = runnable.submit("ab");
    ListenableFuture<Integer> second = runnable.submit("abc");
    // Submitting "ab" twice puts it into the batch once, yet both futures for it receive 2.
    ListenableFuture<Integer> again = runnable.submit("ab");
    runnable.run();
    assertEquals(List.of(Set.of("ab", "abc")), calls);
    assertEquals(2, first.get());
    assertEquals(3, second.get());
    assertEquals(2, again.get());
  }

  @Test
  void setsExceptionsAndKeepsDeferredKeys() throws Exception {
    BatchRunnable<String, Integer> runnable = runnable("bad", "later", null);
    ListenableFuture<Integer> bad = runnable.submit("bad");
    ListenableFuture<Integer> later = runnable.submit("later");
    runnable.run();
    ExecutionException failure = assertThrows(ExecutionException.class, bad::get);
    assertEquals("bad", failure.getCause().getMessage());
    // Deferred on the first run, "later" is still pending. On the second run calls.size() is 2, so
    // it gets its length, 5.
    assertFalse(later.isDone());
    runnable.run();
    assertEquals(5, later.get());
    assertEquals(List.of(Set.of("bad", "later"), Set.of("later")), calls);
  }

  @Test
  void requeuesAllKeysWhenTheFunctionThrows() throws Exception {
    IllegalStateException boom = new IllegalStateException("boom");
    boolean[] fail = { true };
    BatchRunnable<String, Integer> runnable = new BatchRunnable<>(keys -> {
      if (fail[0]) {
        throw boom;
      }
      BatchRunnable.BatchResult<String, Integer> result = new BatchRunnable.BatchResult<>();
      keys.forEach(key -> result.setValue(key, 1));
      return result;
    });
    ListenableFuture<Integer> future = runnable.submit("k");
    // The function's own exception leaves run unchanged, as assertSame checks, and the key stays
    // pending, so the next run completes the future with 1.
    assertSame(boom, assertThrows(IllegalStateException.class, runnable::run));
    fail[0] = false;
    runnable.run();
    assertEquals(1, future.get());
  }

  @Test
  void omittedKeyThrowsAfterTheOthersAreSet() throws Exception {
    BatchRunnable<String, Integer> runnable = runnable(null, null, "gone");
    ListenableFuture<Integer> kept = runnable.submit("kept");
    ListenableFuture<Integer> gone = runnable.submit("gone");
    // "gone" is missing from the result, so run throws, but only after "kept" has been set to 4;
    // "gone" stays not done.
    assertThrows(IllegalStateException.class, runnable::run);
    assertEquals(4, kept.get());
    assertFalse(gone.isDone());

    BatchRunnable.BatchResult<String, Integer> result = new BatchRunnable.BatchResult<>();
    result.setValue("k", 1);
    // A key that already has a value cannot also be deferred, and containsAll still counts it as
    // answered.
    assertThrows(IllegalArgumentException.class, () -> result.defer("k"));
    assertTrue(result.containsAll(List.of("k")));
  }
}
