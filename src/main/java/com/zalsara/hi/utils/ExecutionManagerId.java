/*
 * Declares one method, getId, through which implementers expose a string identifier.
 */
package com.zalsara.hi.utils;

public interface ExecutionManagerId {
  public String getId();
}
