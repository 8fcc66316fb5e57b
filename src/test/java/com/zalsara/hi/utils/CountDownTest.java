/*
 * Tests CountDown, whose keepGoing answers true up to the maximum count and false afterwards. The
 * peek methods report the next or the last answer without using up a check, and cancel turns the
 * answer false at once. A count of 0 is rejected, and a second constructor argument adds a pause
 * before each true answer.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CountDownTest {

   @Test
   void keepGoingIsTrueMaxChecksTimes() {
      CountDown countDown = new CountDown(2);
      assertTrue(countDown.keepGoing());
      assertTrue(countDown.peekAtNextKeepGoing());
      assertTrue(countDown.keepGoing());
      assertFalse(countDown.peekAtNextKeepGoing());
      assertTrue(countDown.peekAtLastKeepGoing());
      assertFalse(countDown.keepGoing());
      assertFalse(countDown.peekAtLastKeepGoing());
   }

   @Test
   void cancelEndsTheCount() {
      CountDown countDown = new CountDown(5);
      countDown.cancel();
      assertFalse(countDown.keepGoing());
      assertThrows(IllegalStateException.class, () -> new CountDown(0));
   }

   @Test
   void sleepsBeforeEachTrueAnswer() {
      CountDown countDown = new CountDown(2, 100);
      long start = System.nanoTime();
      assertTrue(countDown.keepGoing());
      assertTrue(countDown.keepGoing());
      // Two true answers with a 100 ms pause take at least 200 ms. The false answer that follows
      // returns in under 100 ms, so no pause comes before it.
      assertTrue(System.nanoTime() - start >= 200_000_000L);
      start = System.nanoTime();
      assertFalse(countDown.keepGoing());
      assertTrue(System.nanoTime() - start < 100_000_000L);
   }
}
