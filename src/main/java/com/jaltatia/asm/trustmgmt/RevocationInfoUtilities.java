package com.jaltatia.asm.trustmgmt;

import java.util.Locale;

/**
 * Where the prefetched CRLs live and which files there count as CRLs.
 */
public class RevocationInfoUtilities {

    /**
     * Environment variable naming the folder of prefetched CRL files. Unset, there is no folder and
     * CRLHolder loads nothing.
     */
    public static final String CRL_FOLDER_VARNAME = "ASM_CRL_FOLDER";

    private static final String CRL_FILENAME_SUFFIX = ".crl";

    private static final RevocationInfoUtilities instance = new RevocationInfoUtilities();

    private RevocationInfoUtilities() {
    }

    public static RevocationInfoUtilities getInstance() {
        return instance;
    }

    public String getCrlFolder() {
        return System.getenv(CRL_FOLDER_VARNAME);
    }

    /**
     * A CRL file is one whose name ends in ".crl", in any case; its contents may be DER or PEM.
     */
    public boolean isValidCrlFilename(String crlFilename) {
        return crlFilename != null && crlFilename.toLowerCase(Locale.ROOT).endsWith(CRL_FILENAME_SUFFIX);
    }
}
