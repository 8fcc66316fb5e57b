package com.zalsara.hi.utils;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtil {

  /**
   * This is a utility class so it is not meant to be instantiated.
   */
  CollectionUtil() {
    throw new IllegalStateException("This class is not intended to be instantiated.");
  }

  /**
   * Evaluate two Lists to determine if they are "equal" even if they do not have the same order.
   * This is useful in cases for json comparisons where the list order may not matter. You can of
   * course call this on lists where order matters as well.
   *
   * @param listA A List, may be null
   * @param listB A List, may be null
   * @return equal if the contents are equal even if sequence is different
   */
  @SuppressWarnings("checkstyle:MissingJavadocMethod")
  public static boolean isEqualIgnoringOrder(List<?> listA, List<?> listB) {
    if (listA == null && listB == null) {
      return true;
    }

    if (listA == null || listB == null) {
      return false;
    }

    // A quick path for identical order, which avoids building sets.
    if (listA.equals(listB)) {
      return true;
    }

    // If the lists are of different sizes, we can't cast to sets, since those will get de-duped
    // and could prove equality of two different lists.
    if (listA.size() != listB.size()) {
      return false;
    }

    // Multisets count duplicates, so [a,a,b] and [a,b,b] differ.
    return HashMultiset.create(listA).equals(HashMultiset.create(listB));
  }

  public static boolean isNullOrEmpty(Collection<?> c) {
    if (c == null) {
      return true;
    }
    return c.isEmpty();
  }

  public static <T> void addIfNotNull(Collection<T> c, T t) {
    if (t != null) {
      c.add(t);
    }
  }

  public static void addIfNotNullOrEmpty(Collection<String> c, String s) {
    if (!Strings.isNullOrEmpty(s)) {
      c.add(s);
    }
  }

  /**
   * Drains all the data in a collection '{@code from}' into a collection '{@code to}, and empties the 'from' collection.
   * If there are more than {@code maxElements} in {@code from}, only that many will be drained.<br>
   *
   * Locks on 'from' to prevent it from being changed in the middle of draining.
   *
   * @param from collection to drain into {@code to}
   *
   * @param to collection to add all elements drained from {@code from}
   * @param maxElements the number of elements to drain. If 0 or negative, 0 will be drained.
   * @param <T> the element type
   *
   * @return the number of elements that were drained
   */
  public static <T> int drain(Collection<T> from, Collection<T> to, int maxElements) {
    if (maxElements <= 0) {
      return 0;
    }
    // The lock only helps if every writer to "from" synchronizes on it too.
    synchronized (from) {
      if (from.size() <= maxElements) {
        int size = from.size();
        to.addAll(from);
        from.clear();
        return size;
      } else {
        int copied = 0;
        // Removal goes through the iterator, so elements are drained in iteration order without a
        // concurrent modification error.
        for (Iterator<T> iter = from.iterator(); iter.hasNext() && copied < maxElements; copied++) {
          T next = iter.next();
          to.add(next);
          iter.remove();
        }
        return copied;
      }
    }
  }

  public static <T> int drain(Collection<T> from, Collection<T> to) {
    return drain(from, to, Integer.MAX_VALUE);
  }
}
