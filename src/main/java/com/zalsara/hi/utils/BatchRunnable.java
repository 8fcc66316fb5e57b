package com.zalsara.hi.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Collects keys submitted between runs and resolves all their futures with one batched function
 * call per run().
 */
public class BatchRunnable<K, V> implements Runnable {
  private final static Logger logger = Logger.getLogger(BatchRunnable.class);

  /**
   * Linked keys keep submission order, and list values let the same key be submitted several
   * times, with each future resolved together.
   */
  private final Multimap<K, SettableFuture<V>> waitingFutures = Multimaps.synchronizedMultimap(
      MultimapBuilder.linkedHashKeys().arrayListValues().build());
  private final Function<Set<K>, BatchResult<K, V>> procedure;

  /**
   * @param func The function that receives a list of keys and should provide a BatchResult specifying
   *             values or exceptions to use for each key. Each key must have a unique result (an
   *             exception will be thrown if not). The BatchResult does not have to include a result
   *             for each key, as long as all the keys are "accounted for" by defer()ing the
   *             unspecified values. These deferred values will be retried the next time that run()
   *             is called.
   */
  public BatchRunnable(Function<Set<K>, BatchResult<K, V>> func) {
    Objects.requireNonNull(func);
    this.procedure = func;
  }

  public static class BatchResult<K, V> {
    private final Set<K> allKeys = new HashSet<>();
    private final Map<K, V> values = new HashMap<>();
    private final Map<K, Throwable> exceptions = new HashMap<>();
    private final Set<K> defer = new HashSet<>();

    /**
     * Each key may appear once across values, exceptions and deferrals, and a second use throws
     * IllegalArgumentException.
     */
    private void checkDuplicate(K key) {
      Preconditions.checkArgument(!allKeys.contains(key), "Key already in BatchResult: " + key);
      allKeys.add(key);
    }

    public void setValue(K key, V value) {
      checkDuplicate(key);
      values.put(key, value);
    }

    public void setException(K key, Throwable t) {
      checkDuplicate(key);
      exceptions.put(key, t);
    }

    public void defer(K key) {
      checkDuplicate(key);
      defer.add(key);
    }

    public boolean containsAll(Collection<K> keys) {
      return allKeys.containsAll(keys);
    }

    /**
     * This returns a live view of the keys the function left unaccounted for.
     */
    public Set<K> keysLeft(Set<K> batchOfKeys) {
      return Sets.difference(batchOfKeys, allKeys);
    }
  }

  /**
   * Request that run later be run with the given key. The returned future will be set with the
   * value or exception specified in the BatchResult returned by the function being invoked, which
   * will be called at some point in the future after calling this method.
   *
   * @param key <i>Must</i> have well defined .equals() and .hashCode() methods.
   * @return A future for the result value which will be set later.
   */
  public ListenableFuture<V> submit(K key) {
    SettableFuture<V> future = SettableFuture.create();
    waitingFutures.put(key, future);
    return future;
  }

  /**
   * Take all of the current keys which have been requested and call the function with them. The
   * keys are no longer in the list waiting, unless the function defers them. A map of values and
   * exceptions is returned, and the futures are set accordingly.
   */
  @Override
  public void run() {
    Multimap<K, SettableFuture<V>> toProcess;
    // The copy and clear happen atomically so a concurrent submit lands in either this batch or
    // the next, and never in neither.
    synchronized (waitingFutures) {
      // Copy the current futures to a temp map and clear the current value
      toProcess = MultimapBuilder.linkedHashKeys().arrayListValues().build(waitingFutures);
      waitingFutures.clear();
    }

    if (toProcess.isEmpty()) {
      return;
    }

    Set<K> keySet = Collections.unmodifiableSet(toProcess.keySet());
    BatchResult<K, V> result;
    try {
      result = procedure.apply(keySet);
    } catch (Exception e) {
      logger.warn(e,
          "Caught exception from the Function; putting the keys back to try again next run. The Function should never throw an exception.");
      // If the function throws, every future is queued again so it is retried on the next run. The
      // exception still propagates.
      waitingFutures.putAll(toProcess);
      throw e;
    }

    // re-put futures for deferred keys ...
    for (K key : result.defer) {
      // Deferred keys keep their existing futures, so callers see the later result on the same
      // future.
      waitingFutures.putAll(key, toProcess.get(key));
    }

    for (Map.Entry<K, V> entry : result.values.entrySet()) {
      for (SettableFuture<V> future : toProcess.get(entry.getKey())) {
        future.set(entry.getValue());
      }
    }

    for (Map.Entry<K, Throwable> entry : result.exceptions.entrySet()) {
      for (SettableFuture<V> future : toProcess.get(entry.getKey())) {
        future.setException(entry.getValue());
      }
    }

    // Keys the function omitted are neither set nor queued again, so their futures never complete.
    // The exception is thrown after the other futures are set.
    if (!result.containsAll(keySet)) {
      throw new IllegalStateException(
          "The batch function must include all of the given keys in the BatchResult.");
    }
  }
}
