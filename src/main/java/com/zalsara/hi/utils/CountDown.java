package com.zalsara.hi.utils;

import net.jcip.annotations.GuardedBy;

/**
 * A wrapper to simplify the repeated task of validating Future objects.
 */
public final class CountDown {

   // for checking the result of a task without blocking indefinitely

   final int maxChecks;
   final long timeoutMs;
   int looks;

   private Exception exception;
   
   private static final Logger logger = Logger.getLogger(CountDown.class);

   /**
    * With no timeout, keepGoing() returns at once. The counter allows exactly maxChecks true
    * answers.
    */
   public CountDown(int maxChecks) {
      if (maxChecks < 1) {
         throw new IllegalStateException("maxChecks can not be less than 1.");
      }
      this.maxChecks = maxChecks;
      looks = 0;
      timeoutMs = 0L;
   }

   /**
    * A timeoutMs of zero or less means no sleep. Any positive value is slept on every successful
    * check, while the monitor is held.
    */
   public CountDown(int maxChecks, long timeoutMs) {
      if (maxChecks < 1) {
         throw new IllegalStateException("maxChecks can not be less than 1.");
      }
      this.maxChecks = maxChecks;
      looks = 0;
      this.timeoutMs = timeoutMs;
   }

   @GuardedBy("this") 
   public synchronized Exception getException() {
      return exception;
   }

   @GuardedBy("this") 
   public synchronized void setException(Exception exception) {
      this.exception = exception;
   }

   /**
    * Setting looks to maxChecks makes the next keepGoing() return false. peekAtLastKeepGoing()
    * still returns true until that call is made.
    */
   @GuardedBy("this") 
   public synchronized void cancel() {
      looks = maxChecks;
   }

   @GuardedBy("this") 
   public synchronized int getLooks() {
      return looks;
   }

   public long getTimeoutMs() {
      return timeoutMs;
   }

   /**
    * outside of all threads in a tight loop this method only has a
    * weak guarantee of accuracy. It is a snapshot in time as this
    * is not an atomic method in the true sense. However as the
    * method is synchronised it is guaranteed not to be in an
    * inconsistent state or return incorrect values.
    */
   @GuardedBy("this") 
   public synchronized boolean peekAtLastKeepGoing() {
      // This is true while looks has not gone past maxChecks. It turns false only after
      // keepGoing() has already returned false once.
      return looks <= maxChecks;
   }

   /**
    * outside of all threads in a tight loop this method only has a
    * weak guarantee of accuracy. It is a snapshot in time as this
    * is not an atomic method in the true sense. However as the
    * method is synchronised it is guaranteed not to be in an
    * inconsistent state or return incorrect values.
    */
   @GuardedBy("this") 
   public synchronized boolean peekAtNextKeepGoing() {
      return looks < maxChecks;
   }

      /**
       * Keeps track of calls and returns false after maxChecks is reached.
       * Can sleep for a specified interval (timeoutMs) before returning TRUE.
       * 
       * @return false when maxChecks is reached
       */
   @GuardedBy("this") 
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(
         value="SWL_SLEEP_WITH_LOCK_HELD",
         justification="We need to sleep if a timeout is set.")
   public synchronized boolean keepGoing() {
      String logPrefix = "keepGoing";
      // The post-increment compares the old count. With maxChecks 10, calls 1 to 10 return true
      // and call 11 returns false, leaving looks at 11.
      if (looks++ < maxChecks) {
         if (timeoutMs > 0) {
            try {
               // The sleep holds this object's monitor, so other threads calling the synchronized
               // getters block for up to timeoutMs.
               Thread.sleep(timeoutMs);
            } catch (InterruptedException ex) {
               // Restores the interrupt flag and still returns true. Later sleeps on this thread
               // will then throw at once.
               Thread.currentThread().interrupt();
            }
         }
         logger.trace("{0}: The value of look is {1}", logPrefix, looks);
         return true;
      }
      logger.info("{0}: returning false after maxChecks", logPrefix);
      return false;
   }
}
