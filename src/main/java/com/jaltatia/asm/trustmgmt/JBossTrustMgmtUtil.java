/*
 * Supplies the key store, trust store, storage password and SSL settings that TrustMgmtUtil asks
 * for. Each value is read through a TMServiceQuery that a factory builds for a service name and a
 * configuration directory. The no-argument overrides use a default service name taken from a
 * system property, and the service-name overloads treat a null name the same way. Each lookup
 * catches any exception, logs it and returns null instead of throwing.
 * createRevocationAwareSSLContext gathers the store settings and hands them to an inherited
 * builder, and createDefaultRevocationAwareSSLContext also installs the result as the JVM default.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class JBossTrustMgmtUtil extends TrustMgmtUtil {

  private static Logger log = AsmLogger.getLogger(JBossTrustMgmtUtil.class);

  private static final String MGMT = "mgmt";
  private static final String JBOSS_USER = "jboss";
  private static final String JBOSS_SSHID = "/home/jboss/.ssh/id_rsa";
  private static final String TM_SERVICE_LOCATION =
      "/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm/";

  /**
   * Both values are read once when the class loads, so setting the system properties afterwards
   * has no effect. serviceLocation is used by every service-name lookup below but not by
   * getStoragePassword.
   */
  private static final String defaultServiceName =
      System.getProperty("com.jaltatia.asm.trustmgmt.serviceName", MGMT);
  private static final String serviceLocation =
      System.getProperty("jaltatia.tm.home.dir", TM_SERVICE_LOCATION);
  /**
   * Each getter calls getTMServiceQuery on every call, so building one SSLContext calls it six
   * times.
   */
  private TMServiceQueryFactory tmServiceFactory = new TMServiceQueryFactory();

  private static volatile JBossTrustMgmtUtil instance = null;

  /*
   * Private constructor.
   */
  private JBossTrustMgmtUtil() {
    final String functionName = "JBossTrustMgmtUtil";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (isFinestEnabled) {
      log.finest(functionName + ": instantiated.");
    }
  }

  /**
   * Returns an instance of {@link JBossTrustMgmtUtil} which offers trust management utilities.
   *
   * @return an instance of {@code JBossTrustMgmtUtil}
   */
  public static synchronized JBossTrustMgmtUtil getInstance() {
    if (instance == null) {
      instance = new JBossTrustMgmtUtil();
    }
    return instance;
  }

  @Override
  protected byte[] getStoragePassword() {
    // This lookup always uses the fixed TM_SERVICE_LOCATION and the jboss SSH identity, so
    // jaltatia.tm.home.dir does not affect it.
    return getStoragePassword(defaultServiceName, JBOSS_USER, JBOSS_SSHID, TM_SERVICE_LOCATION);
  }

  /**
   * Fetches the key store password for the given user and SSH identity and returns it as UTF-8
   * bytes. An absent password or any exception yields null, and the exception is only logged. For
   * example, a 10-character ASCII password gives a 10-byte array.
   */
  private byte[] getStoragePassword(
      String tmServiceName, String tmServiceUser, String sshId, String tmConfLocation) {

    final String functionName = "getStoragePassword";
    final boolean isFinestEnabled = log.isFinestEnabled();

    byte[] result = null;

    try {
      TMServiceQuery serviceQuery = this.tmServiceFactory.
          getTMServiceQuery(tmServiceName, tmConfLocation);
      String keyStorePassword= serviceQuery.getKeyStorePassword(tmServiceUser,sshId);
		  if (keyStorePassword!=null) result = keyStorePassword.getBytes("UTF-8");

    } catch (Exception e) {
      log.error(functionName + ": Could not retrieve password." + e);
    }

    if (isFinestEnabled) {
      if (result != null) {
        log.finest(functionName + ": result.length=" + result.length);
      } else {
        log.finest(functionName + ": result=null");
      }
    }
    return result;
  }

  @Override
  protected String getKeyStorePassword() {
    return getKeyStorePassword(defaultServiceName);
  }

  /**
   * Obtains the service's default auth user and passkey first and passes both to
   * getKeyStorePassword, so the password lookup depends on those two calls succeeding. A null
   * serviceName falls back to the default service; any exception is logged and null returned.
   */
  protected String getKeyStorePassword(String serviceName) {

    final String functionName = "getKeyStorePassword";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String result = null;

    try {
      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
      String defaultAuthUser = query.getDefaultAuthUser();
      String defaultAuthPassKey = query.getDefaultAuthPasskey();
      result = query.getKeyStorePassword(defaultAuthUser, defaultAuthPassKey);

    } catch (Exception e) {
      log.error(functionName + ": Can't get keyStorePassword." + " serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName, e);
    }

    // Only the length is logged, never the password itself.
    if (isFinestEnabled) {
      if (result != null) {
        log.finest(functionName + ": result.length()=" + result.length() + " serviceLocation="
            + serviceLocation + ", serviceName=" + serviceName);
      } else {
        log.finest(functionName + ": result=null" + " serviceLocation=" + serviceLocation
            + ", serviceName=" + serviceName);
      }
    }

    return result;
  }

  @Override
  protected String getKeyStorePath() {
    return getKeyStorePath(defaultServiceName);
  }

  /**
   * A null serviceName falls back to the default. A failed query logs and returns null, so callers
   * must handle a null path.
   */
  protected String getKeyStorePath(String serviceName) {

    final String functionName = "getKeyStorePath";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String keyStorePath = null;

    try {
      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
      keyStorePath = query.getKeyStorePath();
    } catch (Exception e) {

      log.error(functionName + ": Can't get keyStorePath." + " serviceLocation=" + serviceLocation
          + ", serviceName=" + serviceName, e);
    }

    if (isFinestEnabled) {
      log.finest(functionName + ": keystorePath=" + keyStorePath + " serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName);
    }

    return keyStorePath;
  }

  @Override
  protected String getKeyStoreType() {
    return getKeyStoreType(defaultServiceName);
  }

  /**
   * Same fallback and null-on-failure rules as getKeyStorePath, but returns the store type
   * reported by the query.
   */
  protected String getKeyStoreType(String serviceName) {

    final String functionName = "getKeyStoreType";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String keyStoreType = null;

    try {
      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
      keyStoreType = query.getKeyStoreType();
    } catch (Exception e) {

      log.error(functionName + ": Can't get keyStoreType." + " serviceLocation=" + serviceLocation
          + ", serviceName=" + serviceName, e);
    }

    if (isFinestEnabled) {
      log.finest(functionName + ": keyStoreType=" + keyStoreType + ", serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName);
    }

    return keyStoreType;
  }

  @Override
  protected String getTrustStorePassword() {
    return getTrustStorePassword(defaultServiceName);
  }

  /**
   * Mirrors getKeyStorePassword: the default auth user and passkey are fetched first and handed to
   * getTrustStorePassword, with null on any failure.
   */
  protected String getTrustStorePassword(String serviceName) {

    final String functionName = "getTrustStorePassword";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String result = null;

    try {
      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
      String defaultAuthUser = query.getDefaultAuthUser();
      String defaultAuthPassKey = query.getDefaultAuthPasskey();

      result = query.getTrustStorePassword(defaultAuthUser, defaultAuthPassKey);
    } catch (Exception e) {
      log.error(functionName + ": Can't get trustStore Password." + " serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName, e);
    }

    if (isFinestEnabled) {
      if (result != null) {
        log.finest(functionName + ": result.length()=" + result.length() + ", serviceLocation="
            + serviceLocation + ", serviceName=" + serviceName);
      } else {
        log.finest(functionName + ": result=null" + ", serviceLocation=" + serviceLocation
            + ", serviceName=" + serviceName);
      }
    }

    return result;
  }

  @Override
  protected String getTrustStorePath() {
    return getTrustStorePath(defaultServiceName);
  }

  /**
   * Same default-service fallback as the other getters; returns null if the query or the path
   * lookup throws.
   */
  protected String getTrustStorePath(String serviceName) {

    final String functionName = "getTruststorePath";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String trustStorePath = null;

    try {

      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);

      trustStorePath = query.getTrustStorePath();
    } catch (Exception e) {

      log.error(functionName + ": Can't get trustStore Path." + " serviceLocation=" + serviceLocation
          + ", serviceName=" + serviceName, e);
    }

    if (isFinestEnabled) {
      log.finest(functionName + ": trustStorePath=" + trustStorePath + " serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName);
    }
    return trustStorePath;
  }

  @Override
  protected String getTrustStoreType() {
    return getTrustStoreType(defaultServiceName);
  }

  /**
   * Returns the trust store type, or null after logging when the query fails; a null serviceName
   * means the default service.
   */
  protected String getTrustStoreType(String serviceName) {
    final String functionName = "getTrustStoreType";
    final boolean isFinestEnabled = log.isFinestEnabled();

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    String trustStoreType = null;

    try {
      TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);

      trustStoreType = query.getTrustStoreType();
    } catch (Exception e) {

      log.error(functionName + ": Can't get trustStoreType." + " serviceLocation=" + serviceLocation
          + ", serviceName=" + serviceName, e);
    }

    if (isFinestEnabled) {
      log.finest(functionName + ": trustStoreType=" + trustStoreType + " serviceLocation="
          + serviceLocation + ", serviceName=" + serviceName);
    }
    return trustStoreType;
  }

  /**
   * Builds an SSLContext for the default service without installing it as the JVM default; returns
   * null if building fails.
   */
  @Override
  protected SSLContext getSSLContext() {
    return createRevocationAwareSSLContext(defaultServiceName);
  }

  /**
   * Delegates to the overload taking a boolean, passing true.
   */
  @Override
  public CassandraSSLOptions getSSLOptions() {
    return getSSLOptions(true);
  }

  /**
   * Returns the same context it builds. On failure it returns null and leaves the existing JVM
   * default in place, since setDefault is only called for a non-null context.
   */
  public SSLContext createDefaultRevocationAwareSSLContext(String serviceName) {

    final String functionName = "createDefaultRevocationAwareSSLContext";
    final boolean isFinestEnabled = log.isFinestEnabled();

    // Install the revocation-aware context as the JVM-wide default SSLContext.
    SSLContext sslContext = createRevocationAwareSSLContext(serviceName);
    if (sslContext != null) {
      SSLContext.setDefault(sslContext);
      if (isFinestEnabled) {
        log.finest(functionName
                + ": Created Default Revocation Aware SSLContext."
                + " serviceName=" + serviceName + ", sslContext=" + sslContext);
      }
    } else {
      log.error(functionName
              + ": Error creating Default Revocation Aware SSLContext."
              + " serviceName=" + serviceName);
    }

    return sslContext;
  }

  /**
   * Collects the six store settings through the service-name getters, each of which swallows its
   * own errors. A failed lookup therefore reaches the inherited builder as a null argument rather
   * than as an exception. A null serviceName falls back to the default service. Anything the
   * builder throws is logged and null returned.
   */
  public SSLContext createRevocationAwareSSLContext(String serviceName) {

    final String functionName = "createRevocationAwareSSLContext";

    if (serviceName == null) {
      serviceName = defaultServiceName;
    }

    SSLContext sslContext = null;

    try {
      // Trust store
      String trustStorePath = getTrustStorePath(serviceName);
      String trustStorePassword = getTrustStorePassword(serviceName);
      String trustStoreType = getTrustStoreType(serviceName);
      // The manager factory algorithms come from the JVM's configured defaults rather than from
      // the service configuration.
      String trustManagerFactoryAlgorithm =
          TrustManagerFactory.getDefaultAlgorithm();
      String trustStoreProvider = null;

      // Key store
      String keyStorePath = getKeyStorePath(serviceName);
      String keyStorePassword = getKeyStorePassword(serviceName);
      String keyStoreType = getKeyStoreType(serviceName);
      String keyManagerFactoryAlgorithm =
          KeyManagerFactory.getDefaultAlgorithm();
      String keyStoreProvider = null;

      // Passed to the builder as the minimum TLS version; the providers for the stores and for the
      // context are left null.
      String minimumTlsVersion = "TLSv1.2";
      String contextProvider = null;

      sslContext =
          createRevocationAwareSSLContext(
              trustStorePath,
              trustStoreType,
              trustStorePassword,
              trustManagerFactoryAlgorithm,
              trustStoreProvider,
              keyStorePath,
              keyStoreType,
              keyStorePassword,
              keyManagerFactoryAlgorithm,
              keyStoreProvider,
              minimumTlsVersion,
              contextProvider);
    } catch (Exception e) {

      log.error(functionName
              + ": Error creating Revocation Aware SSLContext."
              + " serviceName=" + serviceName, e);
    }

    return sslContext;
  }

  @Override
  protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
    // Requests a SecureRandom by the algorithm name given. If no installed provider registers that
    // name, getInstance throws NoSuchAlgorithmException, which is passed on to the caller.
    return SecureRandom.getInstance("NONCEandIV");
  }
}
