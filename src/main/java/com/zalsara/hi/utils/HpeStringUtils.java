/*
 * Inserts a colon after each character pair that has more text after it, e.g. 500143 becomes
 * 50:01:43.
 */
package com.zalsara.hi.utils;

public class HpeStringUtils {
  
  private static final String ADD_COLONS_REGEX = "(..)(?=.)";

  public static String addColonsToWwpn(String wwpn) {
    return wwpn.replaceAll(ADD_COLONS_REGEX, "$1:");
  }
  
  
}
