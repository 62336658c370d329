package com.jaltatia.asm.trustmgmt;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * The revocation checking settings in force when RevocationInfoManager made this object, and
 * access to the prefetched CRLs that CRLHolder keeps.
 */
public class RevocationInfo {

    private final boolean revocationCheckingEnabled;
    private final boolean crlRevocationCheckingEnabled;
    private final boolean softFailAllowed;
    private final boolean endEntityOnly;
    private final boolean fallbackAllowed;
    private final boolean ocspPreferred;

    RevocationInfo(boolean revocationCheckingEnabled, boolean crlRevocationCheckingEnabled,
            boolean softFailAllowed, boolean endEntityOnly, boolean fallbackAllowed, boolean ocspPreferred) {
        this.revocationCheckingEnabled = revocationCheckingEnabled;
        this.crlRevocationCheckingEnabled = crlRevocationCheckingEnabled;
        this.softFailAllowed = softFailAllowed;
        this.endEntityOnly = endEntityOnly;
        this.fallbackAllowed = fallbackAllowed;
        this.ocspPreferred = ocspPreferred;
    }

    public boolean isRevocationCheckingEnabled() {
        return revocationCheckingEnabled;
    }

    public boolean isCrlRevocationCheckingEnabled() {
        return crlRevocationCheckingEnabled;
    }

    public boolean isSoftFailAllowed() {
        return softFailAllowed;
    }

    public boolean checkEndEntityOnly() {
        return endEntityOnly;
    }

    public boolean isFallbackAllowed() {
        return fallbackAllowed;
    }

    public boolean isOcspPreferred() {
        return ocspPreferred;
    }

    /**
     * The first call reads the CRL folder; later calls give the same shared list that CRLHolder
     * holds. CRLHolder logs the files it cannot read rather than throwing, but callers are kept
     * ready for an I/O failure (TrustKeyManagerFactorySupplier catches one).
     */
    public List<X509CRL> getCrlList() throws IOException {
        return CRLHolder.getInstance().getCrlList();
    }

    @Override
    public String toString() {
        return "RevocationInfo[revocationCheckingEnabled=" + revocationCheckingEnabled
                + ", crlRevocationCheckingEnabled=" + crlRevocationCheckingEnabled
                + ", softFailAllowed=" + softFailAllowed + ", checkEndEntityOnly=" + endEntityOnly
                + ", fallbackAllowed=" + fallbackAllowed + ", ocspPreferred=" + ocspPreferred + "]";
    }
}
