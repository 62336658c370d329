/*
 * Holds a version as major, minor and an optional revision, parsed from text shaped like
 * 7.1.2-label and comparable by those numbers. Each constructor hands off to one of the setVersion
 * overloads, so the parsing and copying rules live in one place. compareTo orders by major, then
 * minor, and looks at revision only when both sides have one. equals and hashCode instead require
 * all fields to match, including a missing revision.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Class to represent 3 integers: major, minor, and (possibly) revision
 * pulled out of the version string: major.minor.revision-label
 * 
 *
 */
public class VersionHelper implements Comparable<VersionHelper> {
    /**
     * Per-instance logger named after the runtime class; equals and hashCode include it.
     */
    private final Logger log = AsmLogger.getLogger(getClass());
    
    private int major;
    private int minor;
    /**
     * Null means the version text had no third field, which compareTo treats as matching any
     * revision.
     */
    private Integer revision;
    
    /**
     * Yields 0.0 with no revision.
     */
    public VersionHelper () {
        setVersion(0, 0, null);
    }
    
    public VersionHelper (int major, int minor, Integer revision) {
        setVersion(major, minor, revision);
    }
    
    public VersionHelper(String versionString) {
        setVersion(versionString);
    }
    
    public VersionHelper(VersionHelper version) {
        setVersion(version);
    }
    
    public void setVersion(int major, int minor, Integer revision ) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }
    
    /**
     * Fields are cleared before validation, so a rejected string leaves 0.0 with no revision
     * rather than the previous value.
     */
    public void setVersion(String versionString) {
        final String fcn_name = "setVersion";
        minor = 0;
        major = 0;
        revision = null;
        if (versionString == null) {
            String msg = fcn_name + ": versionString is null";
            log.error(msg);
            throw new IllegalArgumentException(msg); 
        }
        // split takes a regex, hence the escaped dot. Trailing empty pieces are dropped, so 7.1.
        // parses as 7.1, and an empty string gives one field and is rejected.
        String[] fields = versionString.split("\\.");
        if (fields.length < 2) {
            String msg = fcn_name + ": bad version string: " + versionString;
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        String field = fields[0];
        try {
            major = Integer.parseInt(field);
        } catch (NumberFormatException nfe) {
            String msg = fcn_name + ": bad major number: " + field;
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        field = fields[1];
        try {
            minor = Integer.parseInt(field);
        } catch (NumberFormatException nfe) {
            String msg = fcn_name + ": bad minor number: " + field;
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        if (fields.length > 2) {
            field = fields[2];
            // Only the revision loses a -label suffix: 7.1.2-15 becomes 7.1.2, whereas 7.1-beta
            // fails at the minor number.
            int dashPos = field.indexOf('-');
            if (dashPos >= 0) {
                field = field.substring(0, dashPos);
            }
            try {
                revision = Integer.parseInt(field);
            } catch (NumberFormatException nfe) {
                String msg = fcn_name + ": bad revision number: " + field;
                log.error(msg);
                throw new IllegalArgumentException(msg);
            }
        } else {
            revision = null;
        }
    }
    
    /**
     * Copies the three fields; the Integer revision is immutable, so sharing it with version lets
     * neither side change the other.
     */
    public void setVersion (VersionHelper version) {
        major = version.major;
        minor = version.minor;
        revision = version.revision;
    }
    
    /**
     * Rebuilds major.minor, plus .revision when one exists, without any label: 7.1.2-15 comes back
     * as 7.1.2 and 7.1 stays 7.1.
     */
    public String asReleaseString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.major);
        sb.append('.');
        sb.append(this.minor);
        if (this.revision != null) {
            sb.append('.');
            sb.append(this.revision);
        }
        return sb.toString();
    }
    
    public int getMajor() {
        return major;
    }
    public void setMajor(int major) {
        this.major = major;
    }
    public int getMinor() {
        return minor;
    }
    public void setMinor(int minor) {
        this.minor = minor;
    }
    /**
     * @return Integer or null if no revision
     */
    public Integer getRevision() {
        return revision;
    }
    /**
     * @param revision Integer or null if no revision
     */
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((log == null) ? 0 : log.hashCode());
        result = prime * result + major;
        result = prime * result + minor;
        result = prime * result
                + ((revision == null) ? 0 : revision.hashCode());
        return result;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "VersionHelper [log=" + log + ", major=" + major + ", minor="
                + minor + ", revision=" + revision + "]";
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Matches only when logger, major, minor and revision all agree, so 7.1 and 7.1.2 are
        // unequal even though compareTo returns 0 for them.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VersionHelper)) {
            return false;
        }
        VersionHelper other = (VersionHelper) obj;
        if (log == null) {
            if (other.log != null) {
                return false;
            }
        } else if (!log.equals(other.log)) {
            return false;
        }
        if (major != other.major) {
            return false;
        }
        if (minor != other.minor) {
            return false;
        }
        if (revision == null) {
            if (other.revision != null) {
                return false;
            }
        } else if (!revision.equals(other.revision)) {
            return false;
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(VersionHelper other) {
        if (major < other.major) {
            return -1;
        }
        if (major > other.major) {
            return 1;
        }
        if (minor < other.minor) {
            return -1;
        }
        if (minor > other.minor) {
            return 1;
        }
        // A missing revision on either side makes the versions equal once major and minor agree:
        // 7.1 against 7.1.5 gives 0, while 7.1.3 against 7.1.5 gives -1.
        if (revision == null || other.revision == null) {
            // Partial - ignore
            return 0;
        }
        if (revision.intValue() < other.revision.intValue()) {
            return -1;
        } 
        if (revision.intValue() > other.revision.intValue()) {
            return 1;
        }
        return 0;
    }

}
