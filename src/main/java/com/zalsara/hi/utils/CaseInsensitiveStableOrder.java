package com.zalsara.hi.utils;

import java.util.Comparator;

/**
 * A Comparator that is case-insensitive, but totally-ordered. If two strings are different when
 * compared case-insensitively, the case-insensitive order is returned. If the case-insensitive
 * order is equal (the two strings only differ in capitalization), the case-sensitive order is
 * returned.
 */
public enum CaseInsensitiveStableOrder implements Comparator<String> {
  INSTANCE;

  @SuppressWarnings("checkstyle:MissingJavadocMethod")
  @Override
  public int compare(String o1, String o2) {
    // The case-insensitive result is tried first. A case-sensitive tie-break is used only when it
    // reports equal, so "a" and "A" are distinct but adjacent.
    int order = String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
    if (order == 0) {
      return Comparator.<String>naturalOrder().compare(o1, o2);
    }
    else {
      return order;
    }
  }
}
