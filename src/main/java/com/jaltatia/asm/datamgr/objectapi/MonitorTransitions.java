/*
 * Keeps a bounded, oldest-first history of status changes. Each update appends a timestamped
 * transition and drops the oldest ones beyond the capacity, and toString prints the history as a
 * list of formatted entries.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The last N status transitions of a monitored asset, oldest first, each with its reason and
 * the time it happened.
 */
public class MonitorTransitions<S> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static class Transition<S> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final S status;
        private final String reason;
        private final long time;

        Transition(S status, String reason, long time) {
            this.status = status;
            this.reason = reason;
            this.time = time;
        }

        @Override
        public String toString() {
            // A new formatter is made per call because SimpleDateFormat instances are not
            // thread-safe; the time prints in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time) + " " + status
                    + " (" + reason + ")";
        }
    }

    private final int capacity;
    private final Deque<Transition<S>> transitions = new ArrayDeque<Transition<S>>();

    public MonitorTransitions(int capacity) {
        this.capacity = capacity;
    }

    public void update(S status, String reason) {
        // Not synchronized itself; the locking happens in the three-argument overload it calls.
        update(status, reason, System.currentTimeMillis());
    }

    public synchronized void update(S status, String reason, long time) {
        transitions.addLast(new Transition<S>(status, reason, time));
        // Trims after adding: with capacity 3, a fourth update evicts the first one, and a
        // capacity of zero or less leaves the history empty after each update.
        while (transitions.size() > capacity) {
            transitions.removeFirst();
        }
    }

    @Override
    public synchronized String toString() {
        return transitions.toString();
    }
}
