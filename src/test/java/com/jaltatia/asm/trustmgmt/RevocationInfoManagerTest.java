package com.jaltatia.asm.trustmgmt;

import static com.jaltatia.asm.trustmgmt.RevocationInfoManager.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RevocationInfoManagerTest {

    @Test
    void flagsFollowTheRevocationRules() {
        // Nothing set: no checking, hard fail, whole path, fallback allowed, OCSP preferred.
        assertEquals("false false false false true true", flags(Map.of()));
        // Enabling OCSP or CRL checking implies the general flag.
        assertEquals("true false false false true true", flags(Map.of(OCSP_REVOCATION_CHECKING_ENABLED, "true")));
        assertEquals("true true false false true true", flags(Map.of(CRL_REVOCATION_CHECKING_ENABLED, "true")));
        // The general flag explicitly off turns CRL checking off too.
        assertEquals("false false false false true true",
                flags(Map.of(REVOCATION_CHECKING_ENABLED, "false", CRL_REVOCATION_CHECKING_ENABLED, "true")));
        assertEquals("true false true true false false", flags(Map.of(REVOCATION_CHECKING_ENABLED, "true",
                SOFT_FAIL_ALLOWED, "true", CHECK_END_ENTITY_ONLY, "true", FALLBACK_ALLOWED, "false", OCSP_PREFERRED, "false")));
    }

    /** The flags made under the given properties, which are then restored. */
    private static String flags(Map<String, String> properties) {
        Map<String, String> old = new HashMap<>();
        properties.forEach((key, value) -> old.put(key, System.setProperty(key, value)));
        try {
            RevocationInfo info = RevocationInfoManager.getInstance().getRevocationInfo();
            return info.isRevocationCheckingEnabled() + " " + info.isCrlRevocationCheckingEnabled() + " "
                    + info.isSoftFailAllowed() + " " + info.checkEndEntityOnly() + " " + info.isFallbackAllowed()
                    + " " + info.isOcspPreferred();
        } finally {
            old.forEach(Pki::restoreProperty);
        }
    }
}
