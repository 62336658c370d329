/*
 * Runs the trust-management utility against a service settings file written once into a temporary
 * home folder. The contexts it builds must complete a TLS 1.2 handshake with themselves, it must
 * install the default context, and the driver's SSL options must carry the same setup. For an
 * unknown service it must return null and log an error. The home property is set before the tests
 * and restored after all of them.
 */
package com.jaltatia.asm.trustmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.JdkSSLOptions;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBossTrustMgmtUtilTest {

    /**
     * Property the tests point at the temporary folder that holds mgmt.properties.
     */
    private static final String HOME = "jaltatia.tm.home.dir";

    @TempDir
    static Path dir;
    /**
     * Value the home property had before the tests, or null if it was unset, for restoreHome.
     */
    private static String oldHome;

    /** The default service "mgmt": a key store with a self-signed certificate, and a trust store holding it. */
    @BeforeAll
    static void makeService() throws Exception {
        // One self-signed certificate serves as the key and as the only trusted certificate, so
        // each context trusts its own peer in handshake.
        Pki pki = new Pki(dir);
        pki.selfSigned("localhost");
        Properties settings = new Properties();
        settings.setProperty("keyStorePath", pki.keyStore("localhost"));
        settings.setProperty("trustStorePath", pki.trustStore("localhost"));
        settings.setProperty("keyStoreType", "PKCS12");
        settings.setProperty("trustStoreType", "PKCS12");
        settings.setProperty("keyStorePassword", Pki.PASSWORD);
        settings.setProperty("trustStorePassword", Pki.PASSWORD);
        settings.setProperty("defaultAuthUser", "asm");
        settings.setProperty("defaultAuthPasskey", "passkey");
        try (OutputStream out = Files.newOutputStream(dir.resolve("mgmt.properties"))) {
            settings.store(out, null);
        }
        // setProperty returns the previous value, which restoreHome puts back.
        oldHome = System.setProperty(HOME, dir.toString());
    }

    @AfterAll
    static void restoreHome() {
        Pki.restoreProperty(HOME, oldHome);
    }

    @Test
    void makesContextsAndSslOptionsFromTheServiceStores() throws Exception {
        JBossTrustMgmtUtil util = JBossTrustMgmtUtil.getInstance();
        // A null service name goes to the default service, and a successful handshake shows its
        // key and trust stores were loaded.
        handshake(util.createRevocationAwareSSLContext(null));

        // The global default is saved and put back, so later tests see the JVM's own context.
        SSLContext oldDefault = SSLContext.getDefault();
        try {
            // The method must return the very context it installed as the default.
            assertSame(util.createDefaultRevocationAwareSSLContext("mgmt"), SSLContext.getDefault());
        } finally {
            SSLContext.setDefault(oldDefault);
        }

        CassandraSSLOptions options = util.getSSLOptions();
        // The driver's options keep their context in a private field, which is read by reflection
        // so the handshake can use it.
        Field context = JdkSSLOptions.class.getDeclaredField("context");
        context.setAccessible(true);
        handshake((SSLContext) context.get(options));
    }

    @Test
    void serviceWithoutSettingsGivesNullAndLogs() {
        // Collects the utility's log records in memory to check that the failure is logged.
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(JBossTrustMgmtUtil.class.getName());
        log.addHandler(handler);
        try {
            assertNull(JBossTrustMgmtUtil.getInstance().createRevocationAwareSSLContext("nosuch"));
        } finally {
            // Removed even when the assertion fails, so the handler does not capture records from
            // later tests.
            log.removeHandler(handler);
        }
        // A SEVERE record whose message starts with the method name must be among those logged.
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
                && r.getMessage().startsWith("createRevocationAwareSSLContext")));
    }

    /** A TLS handshake over loopback, with the context on both sides. */
    private static void handshake(SSLContext context) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client; binding to
        // loopback keeps the socket local.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // The server side accepts and handshakes on another thread, because each end blocks
            // until the handshake completes.
            CompletableFuture<Void> serverSide = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException e) {
                    // Wrapped unchecked so the lambda compiles; it comes back out of
                    // serverSide.get wrapped in an ExecutionException.
                    throw new UncheckedIOException(e);
                }
            });
            try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                // The negotiated protocol must be exactly TLS 1.2.
                assertEquals("TLSv1.2", client.getSession().getProtocol());
            }
            // Waits at most 20 seconds for the server side, so a stuck handshake fails the test
            // instead of hanging it.
            serverSide.get(20, TimeUnit.SECONDS);
        }
    }
}
