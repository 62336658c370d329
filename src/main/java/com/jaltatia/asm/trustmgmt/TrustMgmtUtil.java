package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Base of the trust-management utilities. A subclass says where the key and trust stores are and
 * how to open them; this class builds revocation-aware TLS contexts over such stores, and the
 * Cassandra driver's SSL options over a context.
 */
public abstract class TrustMgmtUtil {

  private static final Logger log = AsmLogger.getLogger(TrustMgmtUtil.class);

  private static final String PROVIDER_BC = "BCFIPS";

  /*
   * The Bouncy Castle FIPS provider is registered once, after the JDK's own providers, so that its
   * generators (such as NONCEandIV) can be asked for by name while the JDK's providers still
   * answer everything they offer themselves.
   */
  static {
    if (Security.getProvider(PROVIDER_BC) == null) {
      Security.addProvider(new BouncyCastleFipsProvider());
    }
  }

  protected abstract byte[] getStoragePassword();

  protected abstract String getKeyStorePassword();

  protected abstract String getKeyStorePath();

  protected abstract String getKeyStoreType();

  protected abstract String getTrustStorePassword();

  protected abstract String getTrustStorePath();

  protected abstract String getTrustStoreType();

  protected abstract SSLContext getSSLContext();

  public abstract CassandraSSLOptions getSSLOptions();

  protected abstract SecureRandom getSecureRandom() throws NoSuchAlgorithmException;

  /**
   * Builds an SSLContext of the given protocol over key and trust manager factories made by
   * TrustKeyManagerFactorySupplier, whose trust managers check revocation as RevocationInfo says.
   * Null arguments take the defaults that TrustKeyManagerFactorySupplier documents; a null context
   * provider takes the first provider offering the protocol. Any failure is thrown.
   */
  protected SSLContext createRevocationAwareSSLContext(
      String trustStorePath,
      String trustStoreType,
      String trustStorePassword,
      String trustManagerFactoryAlgorithm,
      String trustStoreProvider,
      String keyStorePath,
      String keyStoreType,
      String keyStorePassword,
      String keyManagerFactoryAlgorithm,
      String keyStoreProvider,
      String minimumTlsVersion,
      String contextProvider)
      throws GeneralSecurityException, IOException {

    final String functionName = "createRevocationAwareSSLContext";

    TrustKeyManagerFactorySupplier supplier = new TrustKeyManagerFactorySupplier();
    KeyManagerFactory keyManagerFactory = supplier.getKeyMgrFactory(
        keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword, keyManagerFactoryAlgorithm);
    TrustManagerFactory trustManagerFactory = supplier.getTrustMgrFactory(
        trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword,
        trustManagerFactoryAlgorithm);

    SSLContext sslContext;
    if (contextProvider == null) {
      sslContext = SSLContext.getInstance(minimumTlsVersion);
    } else {
      sslContext = SSLContext.getInstance(minimumTlsVersion, contextProvider);
    }
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
        getSecureRandom());

    if (log.isFinestEnabled()) {
      log.finest(functionName + ": trustStorePath=" + trustStorePath + ", keyStorePath="
          + keyStorePath + ", minimumTlsVersion=" + minimumTlsVersion + ", sslContext="
          + sslContext);
    }

    return sslContext;
  }

  /**
   * With sslEnabled false there are no SSL options, and null is returned. Otherwise the options run
   * over getSSLContext(); if that gives no context, the failure is logged and null is returned.
   */
  protected CassandraSSLOptions getSSLOptions(boolean sslEnabled) {

    final String functionName = "getSSLOptions";

    if (!sslEnabled) {
      return null;
    }

    SSLContext sslContext = getSSLContext();
    if (sslContext == null) {
      log.error(functionName + ": No SSLContext, so no Cassandra SSL options.");
      return null;
    }

    return new CassandraSSLOptions(sslContext);
  }
}
