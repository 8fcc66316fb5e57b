package com.zalsara.hi.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pools whose threads are named after the pool and are daemons, so a static pool never
 * keeps the JVM alive.
 */
public final class ExecutorUtil {

  public static ExecutorService newThreadPool(String name, int threads) {
    return Executors.newFixedThreadPool(threads, newThreadFactory(name));
  }

  /**
   * Up to maxThreads threads on an unbounded queue; idle threads end after timeoutSeconds.
   */
  public static ThreadPoolExecutor newThreadPoolWithCoreTimeout(String name, int maxThreads, int timeoutSeconds) {
    // Core equals max because, with an unbounded queue, the pool never starts more than its core
    // threads.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, timeoutSeconds, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), newThreadFactory(name));
    // Lets idle core threads end. This throws IllegalArgumentException when timeoutSeconds is not
    // above zero.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  static ThreadFactory newThreadFactory(String name) {
    // For name "pool" the threads are named "pool-0", "pool-1" and so on.
    return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
  }
}
