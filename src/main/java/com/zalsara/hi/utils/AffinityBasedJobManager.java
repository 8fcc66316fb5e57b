/*
 * Runs groups of tasks, keyed by string, on a fixed thread pool, and gives each worker thread its
 * own order of preferred keys so that workers tend to start on different queues before moving on
 * to the rest. The constructor builds one Worker per thread and deals the non-empty keys out to
 * their preference lists. execute() then submits the workers, polls the pool once a second until
 * it finishes, and turns the outcome into an AffinityBasedJobState. All workers take tasks from
 * the map the caller passed in, locking on it for each take. cancel() may be called from another
 * thread to stop the workers before their next take.
 */
package com.zalsara.hi.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

public class AffinityBasedJobManager {
  /**
   * Length of each awaitTermination poll; execute() counts these polls as the seconds compared
   * with jobMaxSeconds.
   */
  private static final int TERMINATION_WAIT_SECONDS = 1;
  /**
   * Timeout in seconds, 21600 by default, replaced by the three-argument constructor.
   */
  private long jobMaxSeconds = TimeUnit.HOURS.toSeconds(6);

  /**
   * Set by cancel() from any thread and read by execute() and by each worker before every take,
   * hence volatile.
   */
  private volatile boolean cancelJob = false;
  /**
   * Set by a worker whose task threw a RuntimeException; execute() uses it to turn an otherwise
   * COMPLETE result into ERROR.
   */
  private volatile boolean taskFailed = false;

  private volatile AffinityBasedJobState jobState = AffinityBasedJobState.NOT_STARTED;

  private final ExecutorService pool;
  /**
   * Holds only the non-empty queues and is used solely to choose the keys handed to workers; the
   * workers read and modify the caller's map instead.
   */
  private final Map<String, Queue<Runnable>> taskMap;
  private final List<Worker> workers = new ArrayList<Worker>();

  private static final Logger logger = Logger.getLogger(AffinityBasedJobManager.class);

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "WMI_WRONG_MAP_ITERATOR", justification = "We need to keep the keys as well as the entries.")
  public AffinityBasedJobManager(Map<String, Queue<Runnable>> tasks, int threads) {
    if (null == tasks) {
      throw new IllegalStateException("The tasks map cannot be null.");
    }
    if (threads < 1) {
      threads = 1;
    }
    taskMap = new HashMap<String, Queue<Runnable>>();

    Queue<Runnable> currentJobQueue = null;
    for (String key : tasks.keySet()) {
      currentJobQueue = tasks.get(key);
      // Null and empty queues are dropped here, so their keys never enter a worker's preference
      // list.
      if (currentJobQueue != null && currentJobQueue.size() > 0) {
        taskMap.put(key, currentJobQueue);
      }
    }

    // Go ahead and create all the workers.
    for (int i = 0; i < threads; i++) {
      workers.add(new Worker(tasks, this));
    }
    // Evenly assign the queues to the workers.
    int workerIndex = 0;
    int keyIndex = 0;
    List<String> keys = new ArrayList<String>();
    keys.addAll(taskMap.keySet());
    // Deals keys round-robin, threads times the number of keys in total, stepping past a key the
    // worker already holds. With two workers and keys [a, b], worker 0 gets a and worker 1 gets b.
    // Worker 0 would get a again, so it steps to b, and worker 1 then gets a, giving [a, b] and
    // [b, a]. With no keys the loop runs zero times and every worker idles.
    for (int count = 0; count < threads * taskMap.keySet().size(); count++) {
      if (workerIndex == workers.size()) {
        workerIndex = 0;
      }
      if (keyIndex == keys.size()) {
        keyIndex = 0;
      }
      if (workers.get(workerIndex).getKeyPref().contains(keys.get(keyIndex))) {
        keyIndex++;
      }
      workers.get(workerIndex).getKeyPref().add(keys.get(keyIndex));
      workerIndex++;
      keyIndex++;
    }

    pool = ExecutorUtil.newThreadPool("AffinityBasedJobManager", threads);
  }

  /**
   * The timeout is in seconds because execute() compares it with the count of one-second polls.
   */
  public AffinityBasedJobManager(Map<String, Queue<Runnable>> tasks, int threads, long timeout) {
    this(tasks, threads);
    this.jobMaxSeconds = timeout;
  }

  Boolean isCanceled() {
    return cancelJob;
  }

  /**
   * Method to execute the work sync. That is, it will return when the work is complete.
   * 
   * @return an AffinityBasedJobState enum representing how the work ended.
   * @throws IllegalStateException if the job is not in its initial state
   */
  @GuardedBy("this")
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "JLM_JSR166_UTILCONCURRENT_MONITORENTER", justification = "We are locking on the pool to prevent 2 shutdownNow operations happening simultaneously")
  public synchronized AffinityBasedJobState execute() throws IllegalStateException {
    // A manager runs only once; a second call fails here even after the first has finished.
    if (AffinityBasedJobState.NOT_STARTED != jobState) {
      throw new IllegalStateException("This job is not in the expected initial state.");
    }
    logger.info("execute() has been called with {0} worker(s).", workers.size());
    jobState = AffinityBasedJobState.EXECUTING;
    // Submitting under the pool's lock keeps cancel(), which takes the same lock, from calling
    // shutdownNow part way through submission.
    synchronized (pool) {
      for (Worker worker : workers) {
        pool.submit(worker);
      }
    }
    // shutdown() accepts no further submissions but lets the submitted workers run, so
    // awaitTermination turns true once every worker's run() has returned.
    pool.shutdown();
    int secondsPast = 0;
    // Each pass waits up to one second, and an interrupted wait still counts as a pass, so
    // secondsPast counts polls rather than measured time.
    while (!cancelJob && secondsPast < jobMaxSeconds) {
      try {
        if (pool.awaitTermination(TERMINATION_WAIT_SECONDS, TimeUnit.SECONDS)) {
          jobState = AffinityBasedJobState.COMPLETE;
          break;
        }
      }
      catch (InterruptedException e) {
        logger.trace("awaitTermination interrupted");
        // Make sure the interrupted flag is clear;
        Thread.interrupted();
      }
      secondsPast++;
    }
    // A cancel outranks a timeout. taskFailed is consulted only when the pool finished in time,
    // and it then downgrades COMPLETE to ERROR.
    if (cancelJob) {
      logger.info("Processed a cancel request. Returning ...");
      jobState = AffinityBasedJobState.CANCELLED;
    }
    else if (AffinityBasedJobState.COMPLETE != jobState && secondsPast >= jobMaxSeconds) {
      logger.error("Timeout of {0} crossed. Seconds past is {1}", jobMaxSeconds, secondsPast);
      jobState = AffinityBasedJobState.TIMEOUT;
    }
    else if (AffinityBasedJobState.COMPLETE != jobState) {
      logger.error("Unknown error. Returning ...");
      jobState = AffinityBasedJobState.ERROR;
    }
    else if (taskFailed) {
      logger.error("A task has failed. Returning ...");
      jobState = AffinityBasedJobState.ERROR;
    }
    // After a cancel or timeout, workers may still be running; shutdownNow interrupts them.
    if (!pool.isTerminated()) {
      synchronized (pool) {
        pool.shutdownNow();
      }
    }
    return jobState;
  }

  public AffinityBasedJobState getState() {
    return jobState;
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "JLM_JSR166_UTILCONCURRENT_MONITORENTER", justification = "We are locking on the pool to prevent 2 shutdownNow operations happening simultaneously")
  public void cancel() {
    // The flag is set before shutdownNow so that workers see it at their next check. A task
    // already running only stops early if it responds to interruption.
    cancelJob = true;
    synchronized (pool) {
      pool.shutdownNow();
    }
    logger.info("cancel() has been called.");
  }

  /**
   * Inner class for workers that pull Runnables off of the queue and execute them.
   *
   */
  private static class Worker implements Runnable {
    /**
     * The caller's map, shared by all workers and used as the lock for every lookup and removal.
     */
    private final Map<String, Queue<Runnable>> taskMap;
    /**
     * Keys in the order this worker visits them; the worker consumes them from the front as their
     * queues run dry.
     */
    private final List<String> keyPref = new ArrayList<String>();
    private final AffinityBasedJobManager manager;

    Worker(Map<String, Queue<Runnable>> taskMap, AffinityBasedJobManager affinityBasedJobManager) {
      this.taskMap = taskMap;
      this.manager = affinityBasedJobManager;
    }

    List<String> getKeyPref() {
      return this.keyPref;
    }

    public void run() {
      if (keyPref.size() > 0) {
        String currentKey = keyPref.remove(0);
        boolean outOfWorkToDo = false;
        while (!outOfWorkToDo) {
          Queue<Runnable> currentJobQueue = null;
          Runnable taskToRun = null;
          boolean moreQueues = true;

          while (taskToRun == null && moreQueues) {
            if (!manager.isCanceled()) {
              synchronized (taskMap) {
                currentJobQueue = taskMap.get(currentKey);
                if (currentJobQueue != null && currentJobQueue.size() > 0) {
                  taskToRun = currentJobQueue.remove();
                  logger.debug("Found {0} to be executed.", taskToRun);
                }
                // When the current queue is missing or has just been emptied, its key is removed
                // from the shared map so that no worker looks for it again, and this worker moves
                // to its next preferred key. A task just taken still runs first.
                if (currentJobQueue == null || currentJobQueue.size() < 1) {
                  taskMap.remove(currentKey);
                  if (keyPref.size() > 0) {
                    currentKey = keyPref.remove(0);
                  }
                  else {
                    moreQueues = false;
                  }
                }
              }
            }
            else {
              outOfWorkToDo = true;
              taskToRun = null;
              break;
            }
          }
          // A null task means either that all of this worker's keys are used up or that a cancel
          // was seen; either way the worker ends.
          if (taskToRun == null) {
            outOfWorkToDo = true;
          }
          else {
            // The task runs outside the map lock so that other workers can keep taking from the
            // queues meanwhile. Only RuntimeException is caught; any other throwable ends this
            // worker's run.
            try {
              taskToRun.run();
            }
            catch (RuntimeException e) {
              // A failed task is noted and the worker goes on with the next one.
              logger.error(e, "{0} has failed.", taskToRun);
              manager.taskFailed = true;
            }
          }
        }
      }
      else {
        logger.info("There were no queues to process.");
      }
      logger.debug("Finished.");
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AffinityBasedJobManager [");
    builder.append("done=");
    builder.append(cancelJob);
    builder.append(", threads=");
    builder.append(workers.size());
    builder.append("]");
    return builder.toString();
  }
}
