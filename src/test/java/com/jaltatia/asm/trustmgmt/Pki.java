/*
 * Builds test PKI material in one folder by running openssl and keytool as child processes with
 * that folder as their working directory, so every file name is relative to it. Keys are
 * unencrypted EC P-256. selfSigned makes a certificate that can act as a CA, issue signs a new
 * certificate with it, and crl writes a CRL from a generated openssl ca database. keyStore and
 * trustStore pack the results into PKCS12 files, so a certificate must exist before any store or
 * CRL that reads its .pem and .key files.
 */
package com.jaltatia.asm.trustmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.stream.Stream;

/** Makes the tests' certificates, CRLs and stores with openssl and keytool, in one folder. */
final class Pki {
    /**
     * Password for every store this class writes.
     */
    static final String PASSWORD = "changeit";
    /**
     * Added after "openssl req" so that each request makes a new unencrypted EC key on the P-256
     * curve.
     */
    private static final String[] EC_KEY = {"-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes"};

    private final Path dir;

    Pki(Path dir) {
        this.dir = dir;
    }

    void run(String... command) throws Exception {
        // stderr is merged into stdout, and reading the output to the end before waitFor keeps a
        // full pipe from blocking the child.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with the tool's output as the message.
        assertEquals(0, process.waitFor(), output);
    }

    /** name.pem, self-signed (usable as a CA), with its key in name.key. */
    X509Certificate selfSigned(String name) throws Exception {
        // -x509 makes req write a certificate rather than a request, valid for two days.
        run(concat("openssl", "req", "-x509", "-keyout", name + ".key", "-out", name + ".pem",
                "-subj", "/CN=" + name, "-days", "2"));
        return cert(name);
    }

    /** name.pem with the given serial, signed by ca. */
    X509Certificate issue(String name, String ca, int serial) throws Exception {
        // Makes a key and request first, then signs the request with the CA's key under a fixed
        // serial.
        run(concat("openssl", "req", "-keyout", name + ".key", "-out", name + ".csr", "-subj", "/CN=" + name));
        run("openssl", "x509", "-req", "-in", name + ".csr", "-CA", ca + ".pem", "-CAkey", ca + ".key",
                "-set_serial", String.valueOf(serial), "-days", "2", "-out", name + ".pem");
        return cert(name);
    }

    /** A PEM CRL of ca at out, revoking the given serials (even-length hex). */
    void crl(String ca, Path out, String... revokedSerials) throws Exception {
        StringBuilder index = new StringBuilder();
        for (String serial : revokedSerials) {
            // Each line marks one serial as revoked, in the tab-separated database format that
            // openssl ca reads.
            index.append("R\t300101000000Z\t240101000000Z\t").append(serial).append("\tunknown\t/CN=x\n");
        }
        Files.writeString(dir.resolve("index.txt"), index);
        // A minimal config naming that database, SHA-256 and a two-day CRL lifetime; both files
        // are rewritten on each call, so a CRL lists only the serials of that call.
        Files.writeString(dir.resolve("ca.cnf"),
                "[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ndefault_md=sha256\ndefault_crl_days=2\n");
        run("openssl", "ca", "-batch", "-config", "ca.cnf", "-cert", ca + ".pem", "-keyfile", ca + ".key",
                "-gencrl", "-out", out.toString());
    }

    /** A PKCS12 key store holding name's key and certificate under the alias name. */
    String keyStore(String name) throws Exception {
        // The alias is the name itself, so lookups in the store use the same name.
        run("openssl", "pkcs12", "-export", "-inkey", name + ".key", "-in", name + ".pem", "-name", name,
                "-out", name + ".p12", "-passout", "pass:" + PASSWORD);
        return dir.resolve(name + ".p12").toString();
    }

    /** The PKCS12 trust store trust.p12 holding name's certificate. */
    String trustStore(String name) throws Exception {
        // Each call adds to the one shared trust.p12, and keytool creates the file on first use;
        // reusing an alias makes keytool fail.
        run("keytool", "-importcert", "-noprompt", "-alias", name, "-file", name + ".pem",
                "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        return dir.resolve("trust.p12").toString();
    }

    X509Certificate cert(String name) throws Exception {
        try (InputStream in = Files.newInputStream(dir.resolve(name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The CRL folder that ASM_CRL_FOLDER names (set by the surefire configuration), made empty. */
    static Path emptyCrlFolder() throws IOException {
        // The path comes from the revocation utilities, so the test and the loader use the same
        // folder.
        Path folder = Path.of(RevocationInfoUtilities.getInstance().getCrlFolder());
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order puts files before the folders that hold them, so each folder is
                // empty when its turn comes; failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Recreates the folder whether or not it existed before, and returns its path.
        return Files.createDirectories(folder);
    }

    static void restoreProperty(String key, String oldValue) {
        // Null means the property was unset, so it is cleared; System.setProperty would reject a
        // null value.
        if (oldValue == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, oldValue);
        }
    }

    private static String[] concat(String openssl, String req, String... rest) {
        // Builds the command with EC_KEY placed right after the first two words, followed by the
        // rest.
        return Stream.of(new String[] {openssl, req}, EC_KEY, rest).flatMap(Stream::of).toArray(String[]::new);
    }
}
