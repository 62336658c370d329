/*
 * Tracks the health of an asset that is probed with SIP OPTIONS. The send time of a probe is
 * stored with setSentOptions; processResponse later records the new status and reason, stamps the
 * response time, derives the round-trip time from the two stamps and logs the change into a
 * bounded transition history. Fields are volatile or atomic so they can be read from other
 * threads, but a single response updates them as separate writes.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This base class represents an asset that is monitored using the SIP OPTIONS
 * message.
 */
public class MonitoredAsset implements Serializable {

    private static final long serialVersionUID = -7940192790023545219L;

    public static enum Status {
        INITIALIZING, UP, DOWN
    }

    protected volatile Status  status        = Status.INITIALIZING;

    protected volatile String  callId        = null;

    /**
     * Holds the send time of the last OPTIONS probe in epoch milliseconds, not a count;
     * processResponse subtracts it and toString formats it as a date.
     */
    protected volatile AtomicLong sentOptions   = new AtomicLong(0);

    protected volatile AtomicLong lastResponse  = new AtomicLong(0);

    protected volatile AtomicLong responseMs  = new AtomicLong(0);
    
    protected volatile String  reason        = null;

    /**
     * History size passed to the MonitorTransitions constructor.
     */
    protected static final int SAVED_TRANSITIONS = 20;

    protected final MonitorTransitions<Status> transitions = new MonitorTransitions<Status>(SAVED_TRANSITIONS);

    public MonitoredAsset() {
        // The starting INITIALIZING status with a null reason is entered into the history before
        // any probe has been answered.
        transitions.update(this.status, this.reason);
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public long getSentOptions() {
        return sentOptions.get();   
    }

    public void setSentOptions(
            long sentOptions) {
        this.sentOptions.set(sentOptions);
    }

    public Status getStatus() {
        return status;
    }

    public long getLastResponse() {
        return lastResponse.get();
    }

    public long getResponseMs() {
        return responseMs.get();
    }
    
    /** Set the status, reason and last response time,
     *  then update the transitions
     */
    public void processResponse(
            Status status,
            String reason) {

        this.status = status;
        this.reason = reason;

        // One timestamp feeds lastResponse, responseMs and the history entry, so all three agree;
        // e.g. a probe sent at 1000 and answered at 1250 gives responseMs 250.
        long time =   Calendar.getInstance().getTimeInMillis();
        this.lastResponse.set(time);
        // If setSentOptions was never called, sentOptions is 0 and responseMs becomes the whole
        // current epoch time.
        this.responseMs.set(time - this.sentOptions.get());
        transitions.update(status, reason, time);
    }

    public String toString() {

        // A new formatter is built on each call, because SimpleDateFormat holds mutable state and
        // is not meant to be shared across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        return new StringBuilder()
                    .append("MonitoredAsset[")
                    .append("status=").append(this.status)
                    .append(", sentOptions=").append(dateFormat.format(this.sentOptions.get()))
                    .append(", lastResponse=").append(dateFormat.format(this.lastResponse.get()))
                    .append(", responseMs=").append(this.responseMs)
                    .append(", reason=\"").append(this.reason).append("\"")
                    .append(", transitions=").append(transitions)
                    .append("]")
                    .toString();
    }

}
