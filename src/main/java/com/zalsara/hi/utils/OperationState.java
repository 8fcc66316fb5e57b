package com.zalsara.hi.utils;

/**
 * Constant order defines ordinal() and compareTo(), so reordering changes both.
 */
public enum OperationState {
    //the operation is waiting for its turn to be executed (used when limiting the amount of concurrent operations)
    WAITING,

    //the operation succeeded
    SUCCESS,

    //something went wrong running the operation
    ERROR,

    //the operation is running
    RUNNING,

    //Complete
    COMPLETE,

    //Cancelled
    CANCELED
}
