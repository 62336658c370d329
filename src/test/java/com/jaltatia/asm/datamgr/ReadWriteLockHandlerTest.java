/*
 * Checks that a reader is held back while ReadWriteLockHandler's write lock is held and gets
 * through once the lock is released. The latch counts down only after the reader thread has the
 * read lock, so waiting on it shows whether the reader got in.
 */
package com.jaltatia.asm.datamgr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReadWriteLockHandlerTest {

    @Test
    void readerWaitsForWriter() throws Exception {
        ReadWriteLockHandler lock = new ReadWriteLockHandler("test");
        CountDownLatch gotRead = new CountDownLatch(1);
        lock.acquireWriteLock();
        Thread reader = new Thread(() -> {
            lock.acquireReadLock();
            gotRead.countDown();
            lock.releaseReadLock();
        });
        reader.start();
        // Held past the reader's 2 second timed wait, so it falls back to waiting without limit.
        assertFalse(gotRead.await(2500, TimeUnit.MILLISECONDS));
        lock.releaseWriteLock();
        // After the release the reader must get the lock within 5 seconds; the join is bounded so
        // that a stuck reader cannot hang the test.
        assertTrue(gotRead.await(5, TimeUnit.SECONDS));
        reader.join(5000);
    }
}
