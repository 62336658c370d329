/*
 * Fills a freshly emptied CRL folder with a PEM CRL, a DER copy, a PEM copy under another suffix,
 * a text file and a directory named like a CRL. It then expects loading to leave exactly two CRLs.
 */
package com.jaltatia.asm.trustmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CRLHolderTest {

    @Test
    void loadsEveryValidCrlFileAndSkipsTheOthers(@TempDir Path dir) throws Exception {
        Path folder = Pki.emptyCrlFolder();
        Pki pki = new Pki(dir);
        pki.selfSigned("ca");
        Path pem = folder.resolve("base.crl");
        pki.crl("ca", pem, "05");
        // openssl writes the same CRL again in DER, so the folder holds one CRL in two encodings.
        pki.run("openssl", "crl", "-in", pem.toString(), "-outform", "DER", "-out", folder.resolve("delta.CRL").toString());
        Files.copy(pem, folder.resolve("base.pem"));
        Files.writeString(folder.resolve("broken.crl"), "not a CRL");
        Files.createDirectory(folder.resolve("folder.crl"));

        CRLHolder.getInstance().loadCRLs();

        assertEquals(2, RevocationInfoManager.getInstance().getRevocationInfo().getCrlList().size());
    }
}
