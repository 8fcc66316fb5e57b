/*
 * Exercises small helpers from this package one behaviour at a time: exception messages, draining
 * and comparing collections, stream collectors, a case-aware sort order, byte-unit conversion,
 * random strings, colon insertion, a reflective field check and a stopwatch. Each test builds its
 * own inputs, so the tests share no state and can run in any order.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 24 to 30: errors, collections and streams, units, random strings, WWPN text, field assertions and the stopwatch. */
class HelpersTest {

  @Test
  void hadExceptionFormatsItsMessage() {
    IOException cause = new IOException("why");
    HadException withCause = HadException.newInstance(null, "msg", cause);
    // With a cause, the message gets the cause's simple class name and its message in parentheses.
    // The cause object itself is kept as the exception's cause.
    assertEquals("msg (IOException:why)", withCause.getMessage());
    assertSame(cause, withCause.getCause());
    // Placeholders are filled from the trailing arguments by index. A logger may be given, and the
    // first call shows null is accepted too.
    assertEquals("code 5 of host", HadException.newInstance(Logger.getLogger(HelpersTest.class), "code {0} of {1}", 5, "host").getMessage());
  }

  @Test
  void collectionUtilDrainsAndCompares() {
    // A mutable copy is needed because drain removes what it moves, and List.of is immutable.
    List<Integer> from = new LinkedList<>(List.of(1, 2, 3));
    List<Integer> to = new ArrayList<>();
    // A limit of 0 moves nothing and returns 0. A limit of 2 moves the head elements 1 and 2 in
    // order and leaves [3] behind.
    assertEquals(0, CollectionUtil.drain(from, to, 0));
    assertEquals(2, CollectionUtil.drain(from, to, 2));
    assertEquals(List.of(3), from);
    // Without a limit, drain moves everything left and returns how many it moved, here 1.
    assertEquals(1, CollectionUtil.drain(from, to));
    assertEquals(List.of(1, 2, 3), to);

    assertTrue(CollectionUtil.isEqualIgnoringOrder(List.of("a", "b"), List.of("b", "a")));
    // Both lists hold a and b, but with different counts, so counts matter and not just
    // membership.
    assertFalse(CollectionUtil.isEqualIgnoringOrder(List.of("a", "a", "b"), List.of("a", "b", "b")));
    assertTrue(CollectionUtil.isNullOrEmpty(null));
    assertFalse(CollectionUtil.isNullOrEmpty(to));
    List<String> strings = new ArrayList<>();
    // Both adders skip null, and addIfNotNullOrEmpty also skips "", so only "x" and "y" are added.
    CollectionUtil.addIfNotNull(strings, null);
    CollectionUtil.addIfNotNullOrEmpty(strings, "");
    CollectionUtil.addIfNotNull(strings, "x");
    CollectionUtil.addIfNotNullOrEmpty(strings, "y");
    assertEquals(List.of("x", "y"), strings);
  }

  @Test
  void streamCollectorsAndStableOrder() {
    // toOnlyElement needs exactly one element: an empty stream throws NoSuchElementException and
    // two elements throw IllegalArgumentException. The overload that takes a default returns 7 for
    // an empty stream.
    assertEquals(1, Stream.of(1).collect(StreamUtil.toOnlyElement()));
    assertThrows(NoSuchElementException.class, () -> Stream.empty().collect(StreamUtil.toOnlyElement()));
    assertEquals(7, Stream.<Integer>empty().collect(StreamUtil.toOnlyElement(7)));
    assertThrows(IllegalArgumentException.class, () -> Stream.of(1, 2).collect(StreamUtil.toOnlyElement()));
    // The result keeps encounter order, not sorted order, and rejects add.
    List<Integer> list = Stream.of(3, 1, 2).collect(StreamUtil.toImmutableList());
    assertEquals(List.of(3, 1, 2), list);
    assertThrows(UnsupportedOperationException.class, () -> list.add(4));
    // In the input, "b" comes before "B", yet "B" is expected first. So equal letters are ordered
    // by case, uppercase first, and input order does not decide.
    assertEquals(List.of("A", "a", "B", "b"),
        Stream.of("b", "A", "a", "B").sorted(CaseInsensitiveStableOrder.INSTANCE).collect(Collectors.toList()));
  }

  @Test
  void unitsConvertAndFormat() {
    // 1536 bytes is 1.5 KB. The default mode gives 1, as FLOOR does, and CEILING gives 2.
    assertEquals(1, Units.BYTE.convert(1536, Units.KB));
    assertEquals(2, Units.BYTE.convert(1536, Units.KB, RoundingMode.CEILING));
    assertEquals(1, Units.BYTE.convert(1536, Units.KB, RoundingMode.FLOOR));
    // 2560 bytes is exactly 2.5 KB, and HALF_EVEN rounds it to the even neighbour, 2.
    assertEquals(2, Units.BYTE.convert(2560, Units.KB, RoundingMode.HALF_EVEN));
    // RoundingMode.UP is refused outright, even for an input that would not need rounding.
    assertThrows(IllegalArgumentException.class, () -> Units.BYTE.convert(1, Units.KB, RoundingMode.UP));
    // Below 1024, plain bytes are shown. 1536 shows one decimal as KiB, and an exact multiple
    // shows no decimal.
    assertEquals("1023 B", Units.formatBytes(1023));
    assertEquals("1.5 KiB", Units.formatBytes(1536));
    assertEquals("5 GiB", Units.formatBytes(5 * Units.GB.bytes()));
  }

  @Test
  void randomStringsAndItems() {
    // The pattern checks the length and that only letters of the given alphabet occur.
    assertTrue(RandomUtil.getRandomString(50, "xy").matches("[xy]{50}"));
    assertEquals(12, RandomUtil.getRandomString(12).length());
    // An empty list gives null rather than an exception, and a one-item list always yields that
    // item.
    assertNull(RandomUtil.getRandomItem(new ArrayList<String>()));
    assertEquals("only", RandomUtil.getRandomItem(List.of("only")));
  }

  @Test
  void addsColonsToWwpn() {
    // A colon goes between each pair of hex characters, so 16 characters become 8 pairs.
    assertEquals("50:01:43:80:06:37:f8:a2", HpeStringUtils.addColonsToWwpn("500143800637f8a2"));
  }

  /**
   * Fixture with two reference fields and one int. The int left at 0 does not count as set, but 3
   * does.
   */
  static class Sample {
    String name;
    String other;
    int count;
  }

  @Test
  void assertsOnlyTheListedFieldsAreSet() {
    Sample sample = new Sample();
    sample.name = "set";
    // name is set and listed, other is null and count is 0, so the check passes.
    OtherAssertions.assertOnlyTheseFieldsNonNull(sample, "name");

    // A listed field that is null fails, and the message names that field.
    AssertionError missing = assertThrows(AssertionError.class, () -> OtherAssertions.assertOnlyTheseFieldsNonNull(sample, "name", "other"));
    assertTrue(missing.getMessage().contains("other"), missing.getMessage());
    sample.other = "unlisted";
    // A set field that is not listed also fails, named in the message.
    AssertionError unlisted = assertThrows(AssertionError.class, () -> OtherAssertions.assertOnlyTheseFieldsNonNull(sample, "name"));
    assertTrue(unlisted.getMessage().contains("other"), unlisted.getMessage());

    sample.other = null;
    sample.count = 3;
    // By default a nonzero primitive counts as set and unlisted. PrimitivesBehavior.ignore leaves
    // primitives out of the check.
    assertThrows(AssertionError.class, () -> OtherAssertions.assertOnlyTheseFieldsNonNull(sample, "name"));
    OtherAssertions.assertOnlyTheseFieldsNonNull(sample, OtherAssertions.PrimitivesBehavior.ignore, "name");
  }

  @Test
  void stopWatchRefusesASecondStartAndKeepsItsTime() throws Exception {
    // start returns the watch itself. A second start while running throws IllegalStateException.
    StopWatch watch = new StopWatch().start();
    assertThrows(IllegalStateException.class, watch::start);
    Thread.sleep(20);
    // The sleep of 20 ms guarantees at least 20 elapsed. Reading again after another 20 ms must
    // give the same value, so stop freezes the time.
    long elapsed = watch.stop().getElapsedMs();
    Thread.sleep(20);
    assertTrue(elapsed >= 20);
    assertEquals(elapsed, watch.getElapsedMs());
  }
}
