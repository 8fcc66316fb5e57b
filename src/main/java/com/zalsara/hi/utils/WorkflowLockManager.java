package com.zalsara.hi.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

/**
 * This class is used to lock workflows by string work flow ids This class does
 * not provide any types of re-entrancy. At most one work flow with a unique
 * identifier may be running at one time.
 */
public abstract class WorkflowLockManager {
    private final static Logger logger = Logger.getLogger(WorkflowLockManager.class);

    /**
     * Every read and write of locks happens inside synchronized (locks).
     */
    @GuardedBy("locks")
    protected final Map<String, WorkflowLock> locks = new HashMap<String, WorkflowLock>();
    private final ScheduledThreadPoolExecutor reaperExecutor = new ScheduledThreadPoolExecutor(1,
            ExecutorUtil.newThreadFactory("WorkflowLockReaper"));

    // value of locks held longer than this (in millis) will be released
    private final long maxLockTimeInMillis;

    /**
     * The first reaper pass runs immediately, then every secondsBetweenPolls, which must be
     * positive. A lock can outlive its timeout by up to one poll interval.
     */
    protected WorkflowLockManager(final long lockTimeoutInSeconds, final long secondsBetweenPolls) {
        maxLockTimeInMillis = lockTimeoutInSeconds * 1000;
        reaperExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                releaseTimedOutLocks();
            }
        }, 0, secondsBetweenPolls, TimeUnit.SECONDS);
    }

    protected boolean obtainLock(WorkflowLock workFlow) {
        synchronized (locks) {
            // The lock is not reentrant: a second request for a held id fails at once, even from
            // the same owner, and never waits.
            if (locks.containsKey(workFlow.getId()))
                return false;

            // The timeout is counted from this stamp.
            workFlow.setTimeAcquired(System.currentTimeMillis());

            locks.put(workFlow.getId(), workFlow);

            return true;
        }
    }

    protected WorkflowLock getLock(String workFlowLockId) {
        synchronized (locks) {
            return locks.get(workFlowLockId);
        }
    }
    
    protected void releaseLock(WorkflowLock workFlow) {
        synchronized (locks) {
            // Only the held entry itself is removed, so a late release by a reaped holder leaves
            // the next holder's lock in place.
            locks.remove(workFlow.getId(), workFlow);
        }
    }

    // Internal method; find given job in the lock table,
    // and release the lock if it is expired.
    private void releaseExpiredLock(WorkflowLock workFlow) {
        final String logPrefix = "releaseTimedOutLocks";
        logger.debug("{0}: called.", logPrefix);

        synchronized (locks) {
            // Rechecked under the monitor because the entry may have been released or re-acquired
            // since the scan. The stored entry's time is checked, not the scanned object's.
            if (locks.containsKey(workFlow.getId()) && System.currentTimeMillis() - locks.get(workFlow.getId()).getTimeAcquired() > maxLockTimeInMillis) {
                logger.info("{0}: releasing expired lock {1} which was held by {2}", logPrefix, workFlow,
                        workFlow.getOwner() != null ? workFlow.getOwner().getName() : null);
                // The owner is interrupted only if still alive; the entry is removed either way.
                if (workFlow.getOwner() != null && workFlow.getOwner().isAlive())
                    workFlow.getOwner().interrupt();

                locks.remove(workFlow.getId());
            }
        }
    }

    // Look through the lock table for expired locks and notify job threads.
    private void releaseTimedOutLocks() {
        final String logPrefix = "releaseTimedOutLocks";
        logger.trace("{0}: called.", logPrefix);

        // Expired locks are collected under the monitor and released afterwards, each release
        // taking the monitor again.
        List<WorkflowLock> timedOut = new ArrayList<WorkflowLock>();
        synchronized (locks) {
            for (WorkflowLock lock : locks.values()) {
                if ((System.currentTimeMillis() - lock.getTimeAcquired()) > maxLockTimeInMillis)
                    timedOut.add(lock);
            }
        }

        for (WorkflowLock lock : timedOut)
            releaseExpiredLock(lock);

        logger.trace("{0}: finished.", logPrefix);
    }

}
