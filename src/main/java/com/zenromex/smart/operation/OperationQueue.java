/*
 * Runs device operations one at a time. submit starts an operation at once when the queue is idle
 * and otherwise parks it; processNext waits 50 ms, then starts the next parked operation or
 * returns to idle. The state and the queue are static, so the whole process shares them.
 */
package com.zenromex.smart.operation;

import android.os.Handler;

import java.util.concurrent.ConcurrentLinkedQueue;

public class OperationQueue {
    private static OperationQueue instance;
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUSY = 2;

    private static final ConcurrentLinkedQueue<BaseOperation> queue = new ConcurrentLinkedQueue<>();
    private static Integer state = STATE_IDLE;

    private OperationQueue() {
    }

    public static OperationQueue getInstance() {
        if (instance == null) {
            instance = new OperationQueue();
        }
        return instance;
    }

    /**
     * The state check and the switch to busy both happen under the object lock, so two callers
     * cannot both start an operation.
     */
    synchronized void submit(final BaseOperation operation) {
        if (state == STATE_IDLE) {
            state = STATE_BUSY;
            operation.start();
        } else {
            queue.add(operation);
        }
    }

    /**
     * Removes only queued operations whose MAC matches; an operation that has already started is
     * left alone. A null mac throws.
     */
    public void cancel(String mac) {
        for (BaseOperation operation : queue) {
            if (mac.equals(operation.getMac())) {
                queue.remove(operation);
            }
        }
    }

    synchronized void processNext() {
        // new Handler() binds to the calling thread's Looper, so processNext must be called on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (OperationQueue.this) {
                    if (queue.size() > 0) {
                        // The state stays busy while operations run back to back, so submit keeps
                        // queueing until the queue is empty.
                        queue.remove().start();
                    } else {
                        state = STATE_IDLE;
                    }
                }
            }
        }, 50);
    }
}
