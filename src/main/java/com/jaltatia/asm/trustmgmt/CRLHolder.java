/*
 * Holds X.509 CRLs parsed from files in a configured folder, in one list shared by every caller
 * through a lazily created single instance. The folder path comes from RevocationInfoUtilities
 * when the instance is built, and the constructor loads the CRLs at once. loadCRLs can be called
 * again later to refresh the list in place. getCrlList hands out the live synchronized list rather
 * than a copy, so anyone already holding it sees a reload.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CRLHolder {

    private static final Logger log = AsmLogger.getLogger(CRLHolder.class);

    /**
     * Instance fields are initialized before the constructor body runs, so crlFolder is already
     * set when the constructor calls loadCRLs. The folder is read once per instance and is not
     * re-read on reload.
     */
    private final RevocationInfoUtilities revocationInfoUtilities = RevocationInfoUtilities.getInstance();
    private final String crlFolder = revocationInfoUtilities.getCrlFolder();
    /**
     * Static and synchronized so that readers of the returned list and a reload can use it from
     * different threads; each single call on it is locked.
     */
    private static List<X509CRL> crlList = Collections.synchronizedList(new ArrayList<X509CRL>());
    private static CRLHolder instance = null;

    private CRLHolder() {

        final String functionName = "CRLHolder";
        final boolean isFineEnabled = log.isFineEnabled();
        if (isFineEnabled) {
            log.fine(functionName + ": Creating new instance.");
        }

        loadCRLs();
    }

    /**
     * Builds the instance on first call; the second null check inside the class lock stops two
     * threads that both saw null from building it twice.
     */
    protected static CRLHolder getInstance() {

        if (instance == null) {
            synchronized (CRLHolder.class) {
                if (instance == null) {
                    instance = new CRLHolder();
                }
            }
        }

        return instance;
    }

    protected List<X509CRL> getCrlList() {

        final String functionName = "getCrlList";
        final boolean isFineEnabled = log.isFineEnabled();

        if (isFineEnabled) {
            log.fine(functionName + ": returning. crlList.size()=" + crlList.size());
        }

        return crlList;
    }

    /**
     * Scans only the top level of the folder and parses each regular file whose name
     * isValidCrlFilename accepts. The results go into the shared list only after the scan ends. A
     * null folder, a missing folder or an unavailable X.509 factory logs an error and leaves the
     * previous list untouched.
     */
    protected void loadCRLs() {

        final String functionName = "loadCRLs";
        final boolean isFineEnabled = log.isFineEnabled();

        if (isFineEnabled) {
            log.fine(functionName + ": crlFolder=" + crlFolder);
        }

        if (crlFolder != null) {

            ArrayList<X509CRL> crls = new ArrayList<X509CRL>();

            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                File folder = new File(crlFolder);

                if (folder.exists() && folder.isDirectory()) {
                    for (final File fileEntry : folder.listFiles()) {

                        if (fileEntry.isFile()) {
                            String crlFilename = fileEntry.getAbsolutePath();

                            if (revocationInfoUtilities.isValidCrlFilename(crlFilename)) {

                                InputStream inStream = null;

                                try {
                                    inStream = new FileInputStream(fileEntry);

                                    if (isFineEnabled) {
                                        log.fine(functionName + ": Loading CRL. crlFileName=" + crlFilename);
                                    }

                                    // A file that fails to parse is logged and skipped; the other
                                    // files are still loaded.
                                    X509CRL crl = (X509CRL) cf.generateCRL(inStream);
                                    crls.add(crl);

                                } catch (CRLException e) {

                                    log.error(functionName + ": Unable to parse. crlFilename=" + crlFilename);

                                } catch (FileNotFoundException e) {

                                    log.error(functionName + ": File not found. crlFilename=" + crlFilename);

                                } finally {
                                    // Closing in finally releases the file handle whether parsing
                                    // succeeded or threw.
                                    if (inStream != null) {
                                        try {
                                            inStream.close();
                                        } catch (IOException e) {
                                            log.error(functionName + ": Unable to close. crlFilename=" + crlFilename, e);
                                        }
                                    }
                                }
                            } else {
                                if (isFineEnabled) {
                                    log.fine(functionName + ": Invalid CRL filename. " + "crlFilename=" + crlFilename);
                                }
                            }
                        }
                    }

                    log.info(functionName + ": Number of CRLs loaded=" + crls.size());

                    // Replacing the contents rather than the list object keeps references already
                    // returned by getCrlList valid; a folder with no valid CRL files empties the
                    // list.
                    crlList.clear();
                    crlList.addAll(crls);
                } else {
                    log.error(functionName + ": CRL Folder does not exist. crlFolder=" + crlFolder);
                }

            } catch (CertificateException e) {

                log.error(functionName + ": Unable to find the X.509 CertificateFactory", e);
            }
        } else {
            log.error(functionName + ": CRL Location is null");
        }
    }
}
