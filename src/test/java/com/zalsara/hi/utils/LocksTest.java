/*
 * Checks that Locks returns one shared lock for equal keys, even for distinct String objects, and
 * that bulkGet orders its locks by key hash, not by input order.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

class LocksTest {

  @Test
  void equalKeysShareALockAndBulkGetSortsByHash() {
    Locks locks = new Locks();
    Lock one = locks.get(1);
    Lock two = locks.get(2);
    Lock three = locks.get(3);
    assertSame(locks.get(new String("key")), locks.get(new String("key")));
    // Integer hash codes equal their values, so keys 3, 1, 2 come back as the locks for 1, 2, 3.
    assertEquals(List.of(one, two, three), locks.bulkGet(List.of(3, 1, 2)));
  }
}
