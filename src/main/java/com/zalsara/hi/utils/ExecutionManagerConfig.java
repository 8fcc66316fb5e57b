/*
 * Holds process-wide thread-pool settings in static fields, with defaults of 4 chain threads, 12
 * command threads and a 60 second timeout. setConfig overwrites them from a Properties object and
 * the getters read them back.
 */
package com.zalsara.hi.utils;

import java.util.Properties;

public class ExecutionManagerConfig {
  
  private static final Logger logger = Logger.getLogger(ExecutionManagerConfig.class);

  private static int maxChainThreads = 4;
  public static final String MAX_CHAIN_THREADS_KEY = "executionmanager.chain.maxthreads";
  
  private static int maxCommandThreads = 12;
  public static final String MAX_COMMAND_THREADS_KEY = "executionmanager.command.maxthreads";
  
  private static int threadTimeoutSeconds = 60;
  public static final String THREAD_TIMEOUT_SECONDS_KEY = "executionmanager.thread.timeoutsec";
  
  /**
   * Each key must be present with a decimal string value. A missing key gives null and
   * Integer.valueOf throws NumberFormatException. The fields are set in order, so a failure on the
   * second key leaves the first one already changed.
   */
  public static void setConfig(Properties hadProps) {
    maxChainThreads = Integer.valueOf((String) hadProps.get(MAX_CHAIN_THREADS_KEY));
    maxCommandThreads = Integer.valueOf((String) hadProps.get(MAX_COMMAND_THREADS_KEY));
    threadTimeoutSeconds = Integer.valueOf((String) hadProps.get(THREAD_TIMEOUT_SECONDS_KEY));
    logger.info("Using thread pool configuration from properties. chainPoolThreads = {0}, commandPoolThreads = {1}, threadTimeout = {2} seconds.",
        maxChainThreads, maxCommandThreads, threadTimeoutSeconds);
  }
  
  public static int getMaxChainThreads() {
    return maxChainThreads;
  }

  public static int getMaxCommandThreads() {
    return maxCommandThreads;
  }

  public static int getThreadTimeoutSeconds() {
    return threadTimeoutSeconds;
  }

}
