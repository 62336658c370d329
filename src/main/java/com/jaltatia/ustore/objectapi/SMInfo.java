package com.jaltatia.ustore.objectapi;

/**
 * One instance's info record, a row of sminfo: the instance and the software version it runs.
 */
public class SMInfo {
    private final long asmInstId;
    private final String swVersion;

    public SMInfo(long asmInstId, String swVersion) {
        this.asmInstId = asmInstId;
        this.swVersion = swVersion;
    }

    public long getAsmInstId() {
        return asmInstId;
    }

    /**
     * @return the version string, such as "8.1.2-SP1", or null when it is not known
     */
    public String getSwVersion() {
        return swVersion;
    }
}
