/*
 * Wraps a fair ReentrantReadWriteLock so that long waits get logged. Each acquire waits a bounded
 * time, 2 seconds to read or 5 to write, then logs the stack traces of the waiting thread and of
 * any write-lock holder before blocking with no limit. Each acquire needs a matching release on
 * the same thread.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockHandler extends ReentrantReadWriteLock {
    private static final long serialVersionUID = 1L;
    /**
     * Transient keeps the logger out of this Serializable lock's serialized form.
     */
    private transient Logger log = AsmLogger.getLogger(ReadWriteLockHandler.class);
    private String ownerName = null;
    
    public ReadWriteLockHandler(String  ownerName) {
        // Passing true makes waiting threads get the lock roughly in arrival order, and the timed
        // tryLock calls below respect that order.
        super(true);  // default is unfair locks...
        this.ownerName = ownerName;
    }

    public void acquireReadLock() {
        long oldTime = System.currentTimeMillis();
        try {
            // Fast path: a grant within 2 seconds returns with no logging.
            if (readLock().tryLock(2,TimeUnit.SECONDS)) {
                return;
            }
        }
        catch (InterruptedException e) {
            log.warn("Thread " + Thread.currentThread().getId() + " acquireReadLock(" + ownerName + "): We " + 
                     "were interrupted trying to get " + "the lock.");
            // On interrupt the thread falls back to an uninterruptible lock(), then sets its
            // interrupt status again.
            readLock().lock();
            Thread.currentThread().interrupt();
            // The thread returns holding the read lock, so the caller must still release it.
            return;
        }
        // getOwner names only a write-lock holder; with the lock free or held just by readers it
        // is null, so only the read count is logged.
        Thread owner = getOwner();
        Thread current = Thread.currentThread();
        if (owner != null) {
            StackTraceElement[] elements = owner.getStackTrace();
            log.warn("Thread " + current.getId() + " waited over 2 seconds to acquire READ LOCK for " + ownerName + ": " + "RLocks=" +
                     getReadLockCount() + ":\n" + "We are (priority " + Thread.currentThread().getPriority() + "):" + 
                     printStack(Thread.currentThread().getStackTrace()) + "\n" + "Potential Lock Owner (priority " +
                     owner.getPriority() + "):" + printStack(elements));
        }
        // Now wait for the lock without a timeout.
        log.warn("Thread " + current.getId() + " trying to acquire read lock indefinitely now on " +
                 ownerName + ".");
        Thread.yield();  // allow other threads to run.
        readLock().lock();
        long newTime = System.currentTimeMillis();
        // Reports the wait beyond the timeout: started at 1000 and granted at 3500 gives 3500 -
        // (1000 + 2000) = 500 ms.
        log.info("Thread " + current.getId() + " got the read lock for " + ownerName + ".  Waited a " + 
                 "total of " + (newTime - (oldTime + 2 * 1000)) + "ms after the 2 second wait to finally " +
                 "get it.");
    }
    
    public void acquireWriteLock() {
        long oldTime = System.currentTimeMillis();
        try {
            if (writeLock().tryLock(5,TimeUnit.SECONDS)) {
                return;
            }
        }
        catch (InterruptedException e) {
            log.warn("Thread " + Thread.currentThread().getId() + " acquireWriteLock(" + ownerName + " " + Thread.currentThread().getId() + "): We " + 
                     "were interrupted trying to get " + "the lock.");
            writeLock().lock();
            Thread.currentThread().interrupt();
            return;
        }
        // Readers can also block a write, yet readers have no owner thread, so in that case no
        // holder stack is logged.
        Thread owner = getOwner();
        Thread current = Thread.currentThread();
        if (owner != null) {
            StackTraceElement[] elements = owner.getStackTrace();
            log.warn("Thread " + current.getId() + " waited over 5 seconds to acquire WRITE LOCK for " + ownerName + ":\n" + 
                     "We are (priority " + Thread.currentThread().getPriority() + "):" + 
                     printStack(Thread.currentThread().getStackTrace()) + "\n" + "Potential Lock Owner (priority " +
                     owner.getPriority() + "):" + printStack(elements));
        }
        log.warn("Thread " + current.getId() + " trying to acquire write lock indefinitely now on " + 
                         ownerName + ".");
        Thread.yield();
        writeLock().lock();
        long newTime = System.currentTimeMillis();
        // Started at 1000 and granted at 7000 gives 7000 - (1000 + 5000) = 1000 ms past the 5
        // second wait.
        log.info("Thread " + current.getId() + " got the write lock for " + ownerName + ".  Waited a " +
                         "total of " + (newTime - (oldTime + 5 * 1000)) + "ms AFTER the 5 sec wait to" + 
                         " finally get it.");
    }
    
    private static String printStack(StackTraceElement[] ste) {
        StringBuffer stackTrace = new StringBuffer();
        for (StackTraceElement e : ste) {
            stackTrace.append(e.toString() + "\n");
        }
        return stackTrace.toString();
    }
    
    public void releaseReadLock() {
        readLock().unlock();
    }
    
    public void releaseWriteLock() {
        writeLock().unlock();
    }

    /**
     * Narrows the inherited meaning: true only when the calling thread, not any thread, holds the
     * write lock.
     */
    @Override
    public boolean isWriteLocked() {
        return isWriteLockedByCurrentThread();
    }
}
