/*
 * Hands out fair ReentrantLocks keyed by an object's hash code, so distinct keys with equal hash
 * codes share one lock. Locks live in a Guava LoadingCache with weak values: a lock survives only
 * while something references it, so callers must keep the returned Lock from lock to unlock.
 * bulkGet sorts hash codes before fetching, so callers locking the list in order take several
 * locks in a consistent order.
 */
package com.zalsara.hi.utils;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/** Provides fair ReentrantLocks keyed by the hash code of an object.
 */
public class Locks {
  private final LoadingCache<Integer, Lock> cache = CacheBuilder.newBuilder()
      .weakValues()
      .build(CacheLoader.from(new Supplier<Lock>() {

        @Override
        public Lock get() {
          return new ReentrantLock(true);
        }
      }));
  
  private Lock getLock(int hashCode) {
    try {
      // Creates the lock on first request; ExecutionException only wraps a loader failure, which
      // is rethrown unchecked.
      return cache.get(hashCode);
    } catch (ExecutionException e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
  
  public Lock get(Object key) {
      return getLock(key.hashCode());
  }

  static final Function<Object, Integer> getHashCode = new Function<Object, Integer>() {

    @Override
    public Integer apply(Object obj) {
      return obj.hashCode();
    }
  };
  
  private final Function<Integer, Lock> getLock = new Function<Integer, Lock>() {
    @Override
    public Lock apply(@Nonnull Integer hashCode) {
      return Locks.this.getLock(hashCode);
    }
  };
  
  public Iterable<Lock> bulkGet(Iterable<?> keys) {
    // Sorting is ascending Integer order. Duplicate keys or colliding hashes yield the same lock
    // twice, which a ReentrantLock lets one thread lock twice.
    return StreamSupport.stream(keys.spliterator(), false)
        .map(getHashCode)
        .sorted()
        .map(getLock)
        .collect(Collectors.toList());
  }
}
