/*
 * States an AffinityBasedJobManager moves through; execute() accepts only NOT_STARTED.
 */
package com.zalsara.hi.utils;

public enum AffinityBasedJobState {
  NOT_STARTED,
  EXECUTING,
  COMPLETE,
  TIMEOUT,
  CANCELLED,
  ERROR;
}
