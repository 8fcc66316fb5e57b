/*
 * Pairs a workflow id with the thread that owns it and the time the lock was taken; id and owner
 * are fixed at construction, while the time is set later through setTimeAcquired.
 */
package com.zalsara.hi.utils;

/**
 * A lock on a workflow id, held by an owner thread that the reaper interrupts when the lock
 * expires.
 */
public class WorkflowLock implements ExecutionManagerId {
    private final String id;
    private final Thread owner;
    /**
     * Volatile, so a time set on one thread is seen by another thread reading it; it stays 0 until
     * set.
     */
    private volatile long timeAcquired;

    public WorkflowLock(String id, Thread owner) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public String getId() {
        return id;
    }

    public Thread getOwner() {
        return owner;
    }

    public long getTimeAcquired() {
        return timeAcquired;
    }

    public void setTimeAcquired(long timeAcquired) {
        this.timeAcquired = timeAcquired;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WorkflowLock [");
        builder.append("id=");
        builder.append(id);
        builder.append(", timeAcquired=");
        builder.append(timeAcquired);
        builder.append("]");
        return builder.toString();
    }
}
