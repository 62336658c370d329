/*
 * Tests TrustKeyManagerFactorySupplier against a small certificate set built once in a temporary
 * folder: a self-signed "ca", two certificates issued by it, and a self-signed "stranger". The
 * trust store holds only "ca", and every test reads it through the shared static fields. Trust
 * checks go through trusted, which hands a one-certificate chain to isCertificateTrusted. The CRL
 * test writes a CRL into the CRL folder, reloads CRLHolder and sets the revocation system
 * property, in that order.
 */
package com.jaltatia.asm.trustmgmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustKeyManagerFactorySupplierTest {

    @TempDir
    static Path dir;
    private static Pki pki;
    private static String trustStore;

    private final TrustKeyManagerFactorySupplier supplier = new TrustKeyManagerFactorySupplier();

    @BeforeAll
    static void makeCertificates() throws Exception {
        // "ca" must exist before the certificates issued by it.
        pki = new Pki(dir);
        pki.selfSigned("ca");
        pki.issue("good", "ca", 2);
        pki.issue("revoked", "ca", 3);
        pki.selfSigned("stranger");
        trustStore = pki.trustStore("ca");
    }

    @Test
    void makesFactoriesFromStoreFiles() throws Exception {
        X509KeyManager keyManager = (X509KeyManager) supplier.getKeyMgrFactory(pki.keyStore("good"), "PKCS12",
                null, Pki.PASSWORD.toCharArray()).getKeyManagers()[0];
        // The key store of "good" has its certificate first in the chain under the alias "good".
        assertEquals(pki.cert("good"), keyManager.getCertificateChain("good")[0]);

        X509TrustManager trustManager = (X509TrustManager) supplier.getTrustMgrFactory(trustStore, "PKCS12",
                null, Pki.PASSWORD).getTrustManagers()[0];
        // The trust store must hold exactly the "ca" certificate, no more.
        assertArrayEquals(new X509Certificate[] {pki.cert("ca")}, trustManager.getAcceptedIssuers());
    }

    @Test
    void trustsOnlyChainsOfATrustedCa() throws Exception {
        assertTrue(trusted("good"));
        // An untrusted chain is reported by an exception, not by a false result.
        assertThrows(CertPathValidatorException.class, () -> trusted("stranger"));
    }

    @Test
    void crlInTheCrlFolderRevokes() throws Exception {
        // The "03" given here lines up with the 3 used when "revoked" was issued, and the test
        // expects only that certificate to be rejected.
        pki.crl("ca", Pki.emptyCrlFolder().resolve("ca.crl"), "03");
        // Reload after writing the file, or the holder would not see the new CRL.
        CRLHolder.getInstance().loadCRLs();
        // setProperty returns the earlier value, possibly null, so the finally block can put it
        // back for the other tests.
        String old = System.setProperty(RevocationInfoManager.CRL_REVOCATION_CHECKING_ENABLED, "true");
        try {
            assertTrue(trusted("good"));
            assertThrows(CertPathValidatorException.class, () -> trusted("revoked"));
        } finally {
            Pki.restoreProperty(RevocationInfoManager.CRL_REVOCATION_CHECKING_ENABLED, old);
        }
    }

    private boolean trusted(String name) throws Exception {
        // The chain lacks the CA, so the trust store must supply the anchor.
        List<Certificate> chain = List.of(pki.cert(name));
        return supplier.isCertificateTrusted(chain, trustStore, "PKCS12", null, Pki.PASSWORD);
    }
}
