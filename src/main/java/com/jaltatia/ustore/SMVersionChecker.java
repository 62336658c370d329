package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class SMVersionChecker {
    private final Logger log = AsmLogger.getLogger(SMVersionChecker.class);
    
    protected SMInfoUtils smInfoUtils;
    
    protected boolean minVersionCheck = false;
    
    private VersionHelper minRequiredSMVersion;
    
    public SMVersionChecker(String version) {
        smInfoUtils = new SMInfoUtils();
        minRequiredSMVersion = new VersionHelper(version);
    }

    /**
     * true iff the lowest SM version found is at least the required version.
     * A successful check is remembered.
     * @return true if the minimum SM version requirement is met
     */
    public boolean checkMinimumSMVersions() {
        final boolean isFiner =  log.isFinerEnabled();
        final String fcn_name = "checkMinimumSMVersions";
        // Try to do the check iff not yet done
        if (isFiner) log.finer(fcn_name + 
                ": enter, syncCommunity = " + minVersionCheck);
        // Only a pass is cached. A failure, or a null from an unreadable SM list, is retried on
        // every call, so the check can turn true later.
        if (minVersionCheck) {
            return minVersionCheck;
        }
        VersionHelper minSMVersion = smInfoUtils.getMinSMVersion();
        if (minSMVersion == null ) {
            return false;
        }
        
        // Revision is ignored when either side lacks one, e.g. a required "7.1" is met by 7.1.0
        // and by 7.1.9.
        int rc = minSMVersion.compareTo(minRequiredSMVersion);
        if (rc >= 0) {
            minVersionCheck = true;
        }
        if (isFiner) log.finer(fcn_name + ": leave , syncCommunity = " + minVersionCheck);
        return minVersionCheck;
    }

}
