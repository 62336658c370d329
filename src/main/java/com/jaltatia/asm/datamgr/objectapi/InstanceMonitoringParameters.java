package com.jaltatia.asm.datamgr.objectapi;

/**
 * How an instance is monitored: enabled or not, the proactive and reactive timers in seconds,
 * the number of retries and the number of OK responses expected.
 */
public class InstanceMonitoringParameters {

    private final boolean isMonitoring;
    private final int proactiveSecs;
    private final int reactiveSecs;
    private final int retries;
    private final int okResponses;

    public InstanceMonitoringParameters(boolean isMonitoring, int proactiveSecs, int reactiveSecs,
            int retries, int okResponses) {
        this.isMonitoring = isMonitoring;
        this.proactiveSecs = proactiveSecs;
        this.reactiveSecs = reactiveSecs;
        this.retries = retries;
        this.okResponses = okResponses;
    }
}
