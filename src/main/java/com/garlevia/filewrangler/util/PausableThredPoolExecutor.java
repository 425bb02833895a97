/*
 * Runs tasks on a fixed pool of two threads over an unbounded queue, and each worker checks a
 * shared pause flag in beforeExecute, blocking on a condition until resume clears it. pause and
 * resume only change the flag under the same lock, so a task already past beforeExecute runs to
 * completion.
 */
package com.garlevia.filewrangler.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread pool whose workers hold off starting queued tasks while paused, e.g. while a list
 * scrolls. Tasks already running finish.
 */
public class PausableThredPoolExecutor extends ThreadPoolExecutor {
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    /**
     * Guarded by pauseLock; it is read and written only while the lock is held.
     */
    private boolean isPaused;

    public PausableThredPoolExecutor() {
        // Core and maximum are both 2 and the queue is unbounded, so extra tasks wait in the queue
        // instead of starting more threads.
        super(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        pauseLock.lock();
        try {
            // The loop checks the flag again after each wakeup, which covers spurious wakeups and
            // a pause called again before the worker woke.
            while (isPaused)
                unpaused.await();
        } catch (InterruptedException e) {
            // Restoring the interrupt status lets the task see it; the task then runs even if the
            // pool is still paused.
            thread.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll wakes every worker blocked in beforeExecute, since both threads may be
            // waiting.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
