package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Makes RevocationInfo from the com.jaltatia.asm.trustmgmt.* system properties, read anew on every
 * call:
 * <ul>
 * <li>revocationCheckingEnabled: the general flag. Unset, it is on when CRL or OCSP checking is
 *     enabled; set to anything but "true", it turns CRL and OCSP checking off as well.
 * <li>crlRevocationCheckingEnabled, ocspRevocationCheckingEnabled: off unless "true".
 * <li>softFailAllowed, checkEndEntityOnly: off unless "true".
 * <li>fallbackAllowed, ocspPreferred: on unless set to something other than "true".
 * </ul>
 */
public class RevocationInfoManager {

    private static final Logger log = AsmLogger.getLogger(RevocationInfoManager.class);

    private static final String PREFIX = "com.jaltatia.asm.trustmgmt.";
    static final String REVOCATION_CHECKING_ENABLED = PREFIX + "revocationCheckingEnabled";
    static final String CRL_REVOCATION_CHECKING_ENABLED = PREFIX + "crlRevocationCheckingEnabled";
    static final String OCSP_REVOCATION_CHECKING_ENABLED = PREFIX + "ocspRevocationCheckingEnabled";
    static final String SOFT_FAIL_ALLOWED = PREFIX + "softFailAllowed";
    static final String CHECK_END_ENTITY_ONLY = PREFIX + "checkEndEntityOnly";
    static final String FALLBACK_ALLOWED = PREFIX + "fallbackAllowed";
    static final String OCSP_PREFERRED = PREFIX + "ocspPreferred";

    private static final RevocationInfoManager instance = new RevocationInfoManager();

    private RevocationInfoManager() {
    }

    public static RevocationInfoManager getInstance() {
        return instance;
    }

    public RevocationInfo getRevocationInfo() {

        final String functionName = "getRevocationInfo";

        String general = System.getProperty(REVOCATION_CHECKING_ENABLED);
        boolean crlEnabled = Boolean.getBoolean(CRL_REVOCATION_CHECKING_ENABLED);
        boolean ocspEnabled = Boolean.getBoolean(OCSP_REVOCATION_CHECKING_ENABLED);
        boolean revocationCheckingEnabled;

        if (general == null) {
            revocationCheckingEnabled = crlEnabled || ocspEnabled;
        } else {
            revocationCheckingEnabled = Boolean.parseBoolean(general);
            if (!revocationCheckingEnabled) {
                crlEnabled = false;
                ocspEnabled = false;
            }
        }

        RevocationInfo revocationInfo = new RevocationInfo(revocationCheckingEnabled, crlEnabled,
                Boolean.getBoolean(SOFT_FAIL_ALLOWED),
                Boolean.getBoolean(CHECK_END_ENTITY_ONLY),
                Boolean.parseBoolean(System.getProperty(FALLBACK_ALLOWED, "true")),
                Boolean.parseBoolean(System.getProperty(OCSP_PREFERRED, "true")));

        if (log.isFineEnabled()) {
            log.fine(functionName + ": " + revocationInfo + ", ocspRevocationCheckingEnabled=" + ocspEnabled);
        }

        return revocationInfo;
    }
}
