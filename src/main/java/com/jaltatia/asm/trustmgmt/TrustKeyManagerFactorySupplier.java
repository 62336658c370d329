package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CRL;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class provides helper methods to produce certain types of keyManagerFactory and TrustManagerFactory,
 * based on parameters, which if not given, will use security properties.
 *
 *
 *
 *
 * <b>Lifecycle:</b>
 *  <br>
 *  The system property "com.jaltatia.asm.trustmgmt.useDefaultRevocationChecker" can be used to control whether to use
 *  the default Revocation Checker provided by Sun/BC libraries, or to use Jaltatia's pre-configured custom Revocation Checker.
 *  <br>
 *  The system property "com.jaltatia.asm.trustmgmt.disablePrefetchedCrls" can be used to control whether or not prefetched CRLs
 *  (i.e. base CRLs and delta CRLs) are used at all.  By default they are used, but if disabled, then
 *  only live OCSP/CRL revocation checking is done.
 *  <br>
 *  This implementation produces TrustManagerFactory objects that trust Certificates based on:
 *
 *  <ul>
 *  <li> Given or default parameters.
 *   <ul>
 *    <li> This will utilize the standard security properties used by Java for trustStores if the explicit parameters are null.
 *    <li> If both the parameters and the hierarchy of security properties are null, then a sane set of defaults will be used.
 *   </ul>
 *
 *  <li> Default PKIX parameters stored in a trustStore file that is specified by:
 *   <ul>
 *    <li> Explicit parameter: <i>'trustStorePath'</i>
 *    <li> Java run-time security property: <i>'javax.net.ssl.trustStore'</i>
 *   </ul>
 *
 *  <li> A Java run-time supplied (private) type of trustStore:
 *   <ul>
 *    <li> Explicit parameter: <i>'trustStoreType'</i>
 *    <li> Java run-time security property: <i>'javax.net.ssl.trustStoreType'</i>
 *    <li> Sun Java default: <i>java.security.KeyStore#getDefaultType()</i>
 *   </ul>
 *
 *  <li> A trustStore provider:
 *   <ul>
 *    <li> Explicit parameter: <i>'trustStoreProvider'</i>
 *    <li> Java run-time security property: <i>'javax.net.ssl.trustStoreProvider'</i>
 *   </ul>
 *
 *  <li> A trustStore password:
 *   <ul>
 *    <li> Explicit parameter: <i>'trustStorePassword'</i>
 *    <li> Java run-time security property: <i>'javax.net.ssl.trustStorePassword'</i>
 *   </ul>
 *
 *  <li> An appropriate {@link javax.net.ssl.TrustManagerFactory} factory
 *   <ul>
 *    <li> Explicit parameter: <i>trustManagerFactoryAlgorithm</i>
 *    <li> Java run-time security property: <i>'ssl.TrustManagerFactory.algorithm'</i>
 *    <li> Sun Java default: {@link javax.net.ssl.TrustManagerFactory#getDefaultAlgorithm()}.
 *   </ul>
 *
 *  </ul>
 *
 *  In the current version, this class assumes that:
 *  <ul>
 *   <li>The trustStore contains public certs, and utilizes the X.509 certificate format.
 *   <li>One trustStore is needed for all trust relationships that are at this point in time in similar security domains.
 *   <li>A connection between two parties (clients/servers) succeeds if at least one of the trust relationships succeeds (i.e. aggregate/OR type).
 *   <li>The certificate for each trust relationship is usually signed with a Certificate Authority (CA) certificate,
 *        <br>but could just be self-signed.
 *   <li>Most CAs provide OCSP/CRL responders that supply Certificate Revocation List info.
 *   <li>Some trustStore entries may not have OCSP/CRL responder info associated with them, such as when they are <i>self-signed</i>.
 *       <br>However they can still be utilized for trust determination purposes.
 * </ul>
 *
 * Revocation Checking
 * <br>The javax.net.ssl and/or com.jaltatia.asm.trustmgmt system properties can be used to enable Revocation Checking.
 * (see methods in {@link #getPKIXParametersFromTrustStore(KeyStore trustStore)} ).
 * <br>Basically:
 * <ul>
 * <li>If the general ASM Revocation Checking enable flag is explicitly enabled, or implicitly by enabling OCSP or CRL checking, then some type revocation is checked.
 * <li>If the CRL Revocation Checking enable flag is explicitly enabled, then basic CRL Revocation Checking (using both Base CRLs and Delta CRLs) is done.
 * <li>If the OCSP Revocation Checking enable flag is explicitly enabled, then Apache/BC libraries OCSP Revocation Checking is done.
 * <li>If the general ASM Revocation Checking enable flag is explicitly disabled, then both CRL and OCSP revocation checking are disabled.
 * <li>If the CRL Revocation Checking enable flag is explicitly disabled, then basic CRL Revocation Checking is not done (Base and Delta CRLs).
 * <li>If the OCSP Revocation Checking enable flag is explicitly disabled, then Apache/BC OCSP Revocation Checking is not done.
 * </ul>
 * Soft Fail flag is used to control Soft Fail checking done by Apache/BC libraries.
 * <br>Fallback checking enable flag controls whether additional CRL Checking is done if OCSP fails.
 * <br>OCSP is preferred by default.
 * <br>
 * Sometimes certs will have OCSP revocation checking info included, but often will not if they have been generated recently.
 * Usually CAs will provide CRLs with all the info contained in the cert's OCSP URI revocation server. Occasionally they may
 * only be available with an OCSP request, since no appropriate CRL may be defined.
 * </ul>
 *
 * <b>Usage:</b>
 * <br>This class should provide sufficient methods to implement the various specialized needs for x509 certificate trust-based use cases.
 *  <br>
 *  <br>Typical usage:
 *  <br>
 * <ol>
 * <li>{@link #getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider, char[] keyStorePassword)}
 *     - pass <code>null</code> for parameters if default values are desired. e.g. trustStore passed as System property.
 * <li>{@link #getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword)}
 *     - pass <code>null</code> for parameters if default values are desired. e.g. trustStore passed as System property.
 * <li>{@link #isCertificateTrusted(List<Certificate> certificateChain, String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword)}
 *     - pass <code>null</code> for parameters if default values are desired. e.g. trustStore passed as System property.
 * </ol>
 *
 * <b>Examples:</b>
 * In all cases below, trustManagerFactory.getTrustManagers() will return:
 * <ul>
 * <li> a trustManager[0] if trustManagerFactory is trusting nothing.
 *  <br>
 * <li> a trustManager[1] if:
 *  <br>
 *  <ul>
 *   <li> trustManagerFactory is trusting a public key (and is X.509 cert)
 *   <li> cert has not yet expired
 *   <li> cert is not listed as being revoked by its OCSP or CRL responder
 *   <li> cert is signed by a public key which:
 *     <ul>
 *      <li> is not expired or revoked
 *      <li> is in the certPath if required
 *     </ul>
 *  </ul>
 * </ul>
 *
 */
public class TrustKeyManagerFactorySupplier {

    private static final String ALGO_PKIX = "PKIX";
    private static final String ALGO_X509 = "X.509";

    private static final String PROVIDER_SUN = "SUN";
    private static final String PROVIDER_BC = "BCFIPS"; // Bouncy Castle FIPS libraries

    // javax.net.security properties
    private static final String SYSTEM_PARAM_KEY_STORE = "javax.net.ssl.keyStore";
    private static final String SYSTEM_PARAM_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";
    private static final String SYSTEM_PARAM_KEY_STORE_PROVIDER = "javax.net.ssl.keyStoreProvider";
    private static final String SYSTEM_PARAM_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
    private static final String SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM = "ssl.KeyManagerFactory.algorithm";

    private static final String SYSTEM_PARAM_TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String SYSTEM_PARAM_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String SYSTEM_PARAM_TRUST_STORE_PROVIDER = "javax.net.ssl.trustStoreProvider";
    private static final String SYSTEM_PARAM_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    private static final String SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM = "ssl.TrustManagerFactory.algorithm";
 
    // Java defaults
    private static final String DEFAULT_TRUST_STORE_PATH = System.getProperty(SYSTEM_PARAM_TRUST_STORE, null); // must be set explicitly, for now.
    /**
     * These defaults, and the trust store path just above, are read once when the class is
     * initialised. Setting the javax.net.ssl or ssl.* system properties later has no effect on
     * them. Only the store types have a fallback, KeyStore.getDefaultType(); the others stay null
     * when the property is unset.
     */
    private static final String DEFAULT_TRUST_STORE_TYPE = System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, KeyStore.getDefaultType()); // assume private version same as Sun default.
    private static final String DEFAULT_TRUST_STORE_PROVIDER = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER, null); // assume private default is Java default provider
    private static final String DEFAULT_TRUST_STORE_PASSWORD = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, null);
    /**
     * This reads a system property of this name. The value
     * TrustManagerFactory.getDefaultAlgorithm() uses when this is null comes from the security
     * property of the same name, not from here.
     */
    private static final String DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM = System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM, null); // assume private version same as Sun default
    
    private static final String DEFAULT_KEY_STORE_PATH = System.getProperty(SYSTEM_PARAM_KEY_STORE, null); // must be set explicitly, for now.
    private static final String DEFAULT_KEY_STORE_TYPE = System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE, KeyStore.getDefaultType()); // assume private version same as Sun default.
    private static final String DEFAULT_KEY_STORE_PROVIDER = System.getProperty(SYSTEM_PARAM_KEY_STORE_PROVIDER, null); // assume private default is Java default provider
    private static final String DEFAULT_KEY_STORE_PASSWORD = System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, null);
    private static final String DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM = System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM, null); // assume private version same as Sun default
    
    private static final long SOFT_FAIL_MAX_WAIT_TIME = 10000;
    /**
     * Boolean.getBoolean gives true only when the system property exists and equals "true",
     * ignoring case. Like the defaults above, it is read once at class initialisation.
     */
    private static final boolean useDefaultRevocationChecker = Boolean.getBoolean("com.jaltatia.asm.trustmgmt.useDefaultRevocationChecker");  
    private static final boolean useCustomRevocationChecker = Boolean.getBoolean("com.jaltatia.asm.trustmgmt.useCustomRevocationChecker");
    private static final boolean disablePrefetchedCrls = Boolean.getBoolean("com.jaltatia.asm.trustmgmt.disablePrefetchedCrls");

    /**
     * When true, every key or trust manager factory creation prints the current thread's stack to
     * standard error, which shows which caller asked for it.
     */
    private static boolean dumpStackIsEnabled = false;
    
    /**
     * Default logger.
     */
    private static Logger log = AsmLogger.getLogger(TrustKeyManagerFactorySupplier.class);
    

    /**
     * This method gets a KeyManagerFactory using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param keyStorePath
     * @param keyStoreType
     * @param keyStoreProvider
     * @param keyStorePassword
     * @return KeyManagerFactory The KeyMgrFactory to use 
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * 
     */
    public KeyManagerFactory getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider, char[] keyStorePassword)
        throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        // A null array stays null, so the javax.net.ssl.keyStorePassword default still applies
        // further down.
        return getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider,
                keyStorePassword == null ? null : new String(keyStorePassword));
    }

    /**
     * This method gets a KeyManagerFactory using a Sun Java default algorithm
     * and using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param keyStorePath
     * @param keyStoreType
     * @param keyStoreProvider
     * @param keyStorePassword
     * @return KeyManagerFactory The KeyMgrFactory to use 
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * @see #getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider, String keyStorePassword, String keyManagerFactoryAlgorithm)
     */
    public KeyManagerFactory getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider, String keyStorePassword)
        throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        // The JDK default algorithm is passed explicitly. Through this overload the 5-argument
        // method therefore never falls back to the ssl.KeyManagerFactory.algorithm system property
        // read at class initialisation.
        String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        return getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword, keyManagerFactoryAlgorithm);
    }

    /**
     * This method gets a KeyManagerFactory using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param keyStorePath
     * @param keyStoreType
     * @param keyStoreProvider
     * @param keyStorePassword
     * @param keyManagerFactoryAlgorithm
     * @return KeyManagerFactory The KeyMgrFactory to use
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     */
    public KeyManagerFactory getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider, 
                    String keyStorePassword, String keyManagerFactoryAlgorithm)
        throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        final String functionName = "getKeyMgrFactory";
        // Checked once per call, so the long message strings below are only built when fine
        // logging is on.
        final boolean isFineEnabled = log.isFineEnabled();
        KeyManagerFactory keyMgrFactory = null;

        try {
            if (isFineEnabled){
                log.fine(functionName + ": keyStorePath=" + keyStorePath
                        + ", keyStoreType=" + keyStoreType + ", keyStoreProvider=" + keyStoreProvider
                        + ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
                        + ", " + SYSTEM_PARAM_KEY_STORE + "=" + DEFAULT_KEY_STORE_PATH
                        + ", " + SYSTEM_PARAM_KEY_STORE_TYPE + "=" + DEFAULT_KEY_STORE_TYPE
                        + ", " + SYSTEM_PARAM_KEY_STORE_PROVIDER + "=" + DEFAULT_KEY_STORE_PROVIDER
                        + ", " + SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM
                        + ", KeyManagerFactory.getDefaultAlgorithm()=" + KeyManagerFactory.getDefaultAlgorithm()
                );
            }

            // fill in parameters with defaults from Security properties if the values sent by the caller are null.
            if (keyStorePath == null) {
                // Only null means "use the default". An empty string is not null and is passed on
                // as given.
                keyStorePath = DEFAULT_KEY_STORE_PATH;
            }
            if (keyStoreType == null) {
                keyStoreType = DEFAULT_KEY_STORE_TYPE;
            }
            if (keyStoreProvider == null) {
                keyStoreProvider = DEFAULT_KEY_STORE_PROVIDER;
            }
            if (keyStorePassword == null) {
                keyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
            }
            // Two-step fallback for a null argument: first the system property, then the JDK
            // default. Example: argument null and property set to SunX509 gives SunX509. Argument
            // and property both null gives KeyManagerFactory.getDefaultAlgorithm().
            if (keyManagerFactoryAlgorithm == null) {
                keyManagerFactoryAlgorithm = DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM;
                if (keyManagerFactoryAlgorithm == null) {
                    // assume private keyManager is the same as the Sun Java default
                    keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
                }
            }

            // getKeyStore logs its own failures. CertificateException, IOException and
            // NoSuchProviderException from it pass through this method without a second log entry,
            // because the catch below does not list them.
            KeyStore keyStore = getKeyStore(keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword);

            // The password resolved above opens the store and also recovers the private keys. Key
            // entries stored under a different password cannot be recovered and give
            // UnrecoverableKeyException.
            keyMgrFactory = getKeyMgrFactory(keyStore, keyStorePassword, keyManagerFactoryAlgorithm);

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.error(functionName + ": Error getting keyMgrFactory." + ": keyStorePath=" + keyStorePath
                    + ", keyStoreType=" + keyStoreType + ", keyStoreProvider=" + keyStoreProvider
                    + ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
                    + ", " + SYSTEM_PARAM_KEY_STORE + "=" + DEFAULT_KEY_STORE_PATH
                    + ", " + SYSTEM_PARAM_KEY_STORE_TYPE + "=" + DEFAULT_KEY_STORE_TYPE
                    + ", " + SYSTEM_PARAM_KEY_STORE_PROVIDER + "=" + DEFAULT_KEY_STORE_PROVIDER
                    + ", " + SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM
                    + ", KeyManagerFactory.getDefaultAlgorithm()=" + KeyManagerFactory.getDefaultAlgorithm()
                    , e);
            throw e;
        }

        return keyMgrFactory;
    }

    /**
     * This method gets a KeyManagerFactory using a Sun Java default algorithm
     * and using a partial keyStore.
     * (keyStore only contains entries that are needed for top level client/server).
     *
     * @param keyStore - keyStore to use for trust determination
     * @param keyStorePassword - corresponding keyPass
     * @return KeyManagerFactory The KeyMgrFactory to use
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @see #getKeyMgrFactory(KeyStore keyStore, String keyStorePassword, String keyManagerFactoryAlgorithm)
     */
    public KeyManagerFactory getKeyMgrFactory(KeyStore keyStore, String keyStorePassword)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The JDK default is passed explicitly, so the ssl.KeyManagerFactory.algorithm system
        // property fallback below is not reached from this overload.
        String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        return getKeyMgrFactory(keyStore, keyStorePassword, keyManagerFactoryAlgorithm);
    }

    /**
     * This method supplies a keyMgrFactory using a partial keyStore.
     * (keyStore only contains entries that are needed for top level client/server).
     *
     * @param keyStore - keyStore to use for trust determination
     * @param keyStorePassword - corresponding keyPass
     * @param keyManagerFactoryAlgorithm which type of KeyManagerFactory to return
     *           - KeyManagerFactory.getDefaultAlgorithm() is the default.
     * @return KeyManagerFactory
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public KeyManagerFactory getKeyMgrFactory(KeyStore keyStore, String keyStorePassword, String keyManagerFactoryAlgorithm)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        final String functionName = "getKeyMgrFactory";
        final boolean isFineEnabled = log.isFineEnabled();
        KeyManagerFactory keyMgrFactory = null;

        try {
            if (isFineEnabled) {
                log.fine(functionName + ": keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
                        + ", " + SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM
                        + ", KeyManagerFactory.getDefaultAlgorithm()=" + KeyManagerFactory.getDefaultAlgorithm()
                );
            }   

            if (dumpStackIsEnabled) {
                Thread.dumpStack();
            }

            // fill in parameters with defaults from Security properties if the values sent by the caller are null.
            if (keyStorePassword == null) {
                keyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
            }
            if (keyManagerFactoryAlgorithm == null) {
                keyManagerFactoryAlgorithm = DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM;
                if (keyManagerFactoryAlgorithm == null) {
                    // assume private key manager type is the same as the Sun Java default
                    keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
                }
            }

            keyMgrFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);

            // A key store password must resolve to non-null, from the argument or from
            // javax.net.ssl.keyStorePassword, before toCharArray is called. Unlike the trust
            // store, there is no password-less case here.
            keyMgrFactory.init(keyStore, keyStorePassword.toCharArray());

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.error(functionName + ": Error getting keyMgrFactory."
                    + ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
                    + ", " + SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM
                    + ", KeyManagerFactory.getDefaultAlgorithm()=" + KeyManagerFactory.getDefaultAlgorithm()
                    , e);
            throw e;
        }

        return keyMgrFactory;
    }

    /**
     * This method gets a keyStore using a given keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword.
     * This keyStore will then have standard Sun Java default algorithm applied to it to create KeyManagerFactory.
     *
     * This keyStore can be used as if used as a trustStore to limit the trust for an ECP application.
     * In this case, only trust one (other end) cert should be stored in it!
     *
     * @param keyStorePath
     * @param keyStoreType
     * @param keyStoreProvider
     * @param keyStorePassword
     * @return keyStore
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public KeyStore getKeyStore(String keyStorePath, String keyStoreType, String keyStoreProvider, String keyStorePassword)
        throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        final String functionName = "getKeyStore";
        final boolean isFineEnabled = log.isFineEnabled();
        KeyStore keyStore = null;

        if (isFineEnabled){
            log.fine(functionName + ": keyStorePath=" + keyStorePath
                    + ", keyStoreType=" + keyStoreType + ", keyStoreProvider=" + keyStoreProvider
                    + ", " + SYSTEM_PARAM_KEY_STORE + "=" + DEFAULT_KEY_STORE_PATH
                    + ", " + SYSTEM_PARAM_KEY_STORE_TYPE + "=" + DEFAULT_KEY_STORE_TYPE
                    + ", " + SYSTEM_PARAM_KEY_STORE_PROVIDER + "=" + DEFAULT_KEY_STORE_PROVIDER
            );
        }

        // fill in parameters with defaults from Security properties if the values sent by the caller are null.
        if (keyStorePath == null) {
            keyStorePath = DEFAULT_KEY_STORE_PATH;
        }
        if (keyStoreType == null) {
            keyStoreType = DEFAULT_KEY_STORE_TYPE;
        }
        if (keyStoreProvider == null) {
            keyStoreProvider = DEFAULT_KEY_STORE_PROVIDER;
        }
        if (keyStorePassword == null) {
            keyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
        }

        // The path must resolve to non-null, from the argument or from javax.net.ssl.keyStore. The
        // file is opened before anything else. Try-with-resources closes the stream whether
        // loading succeeds or fails.
        try (FileInputStream fileInputStream = new FileInputStream(keyStorePath))
        {
            // Retrieve our keyStore
            if (keyStoreProvider == null) {
                // With no provider, the first registered provider supporting the type is used. A
                // named provider that is not registered gives NoSuchProviderException.
                keyStore = KeyStore.getInstance(keyStoreType);
            }
            else {
                keyStore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            }

            // As in getKeyMgrFactory, the password must be non-null at this point. It checks the
            // integrity of the store file.
            keyStore.load(fileInputStream, keyStorePassword.toCharArray());

        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error(functionName + ": Error getting KeyStore. keyStorePath=" + keyStorePath
                    + ", keyStoreType=" + keyStoreType + ", keyStoreProvider=" + keyStoreProvider
                    + ", " + SYSTEM_PARAM_KEY_STORE + "=" + DEFAULT_KEY_STORE_PATH
                    + ", " + SYSTEM_PARAM_KEY_STORE_TYPE + "=" + DEFAULT_KEY_STORE_TYPE
                    + ", " + SYSTEM_PARAM_KEY_STORE_PROVIDER + "=" + DEFAULT_KEY_STORE_PROVIDER
                    , e);
            throw e;
        }

        return keyStore;
    }

    /**
     * This method supplies a default PKIX parameters object,
     * and corresponding Validator, clients can use to evaluate a certificate chain.
     * The parameters come Pre-loaded with:
     *  <ul>
     *   <li> trustAnchors (from TrustStore file)
     *   <li> revocation checking as configured in RevocationInfo
     *   <li> prefetched CRL store (if CRL checking is enabled and prefetched CRLs are not disabled)
     *  </ul>
     *
     * @param trustStore
     * @return PKIXParameters
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private PKIXParameters getPKIXParametersFromTrustStore(KeyStore trustStore)
        throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        final String functionName = "getPKIXParametersFromTrustStore";
        final boolean isFineEnabled = log.isFineEnabled();
        // RevocationInfo is fetched on every call, so each new parameters object reflects the
        // current settings. Checkers built earlier keep the options they were given, because
        // setOptions is only called while they are created.
        RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();

        if (isFineEnabled) {
            log.fine(functionName + " RevocationInfo=" + revocationInfo
                    + ", " + "useDefaultRevocationChecker" + "=" + useDefaultRevocationChecker
                    + ", " + "useCustomRevocationChecker" + "=" + useCustomRevocationChecker
                    + ", " + "disablePrefetchedCrls" + "=" + disablePrefetchedCrls
            );
        }

        PKIXParameters params = null;

        try {
            // Only trusted X.509 certificate entries in the store become trust anchors; private
            // key entries do not. A store with no trusted certificate entry makes this constructor
            // throw InvalidAlgorithmParameterException. The null selector puts no constraint on
            // the target certificate.
            params = new PKIXBuilderParameters(trustStore, null);

            if (revocationInfo.isRevocationCheckingEnabled()) {
                // 'prefetched' CRLs can be disabled using a system property
                if (disablePrefetchedCrls) {
                    log.info(functionName + ": Prefetched CRLS disabled");
                }

                // use prefetched CRLs only if the system property is NOT set, and the individual revocationInfo is also enabled.
                boolean usePrefetchedCrls = !disablePrefetchedCrls && revocationInfo.isCrlRevocationCheckingEnabled();
                
                // usePrefetchedCrls is true only when the disablePrefetchedCrls property is not
                // set and RevocationInfo has CRL checking on. Example: property unset and CRL
                // checking on gives true; either one off gives false. When
                // useDefaultRevocationChecker is not set, the else branch builds a checker from
                // RevocationInfo.
                if (useDefaultRevocationChecker) {
                    // Just use default revocation Checker (for BC, this may only do OCSP)
                    log.info(functionName + ": Default BC Certpath Checker enabled (limited functionality).");
                    // The prefetched store is added in both branches, so its CRLs are available to
                    // whichever checker runs. Without it, CRLs come only from live lookups.
                    if (usePrefetchedCrls) {
                        // this empty by default, but can still add Revocation data for checking.
                        params.addCertStore(getPrefetchedCrls());
                    }
                    // No checker is added on this path, so this flag alone makes the PKIX
                    // validator run its own revocation checking with default options. The
                    // soft-fail, end-entity, fallback and preference settings from RevocationInfo
                    // are not applied here.
                    params.setRevocationEnabled(true);
                } else {
                    // use the Jaltatia Revocation Checker, and make sure default is disabled.
                    log.info(functionName + ": Jaltatia Revocation Checker enabled.");
                    if (usePrefetchedCrls) {
                        // this empty by default, but can still add Revocation data for checking.
                        params.addCertStore(getPrefetchedCrls());
                    }
                    params.addCertPathChecker(getJaltatiaRevocationChecker());
                    // Revocation checking is not turned off here. A PKIXRevocationChecker added
                    // through addCertPathChecker runs whatever this flag says. Setting the flag
                    // false only stops the validator's built-in mechanism, so the chain is not
                    // checked twice with two different sets of options.
                    params.setRevocationEnabled(false);
                }
            } else {
                log.info(functionName + ": Revocation Checking is NOT enabled");
                params.setRevocationEnabled(false);
            }

        } catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error(functionName + ": Error getting PKIX Parameters from trustStore." + ", params=" + params
                    + ", RevocationInfo=" + revocationInfo, e);
            throw e;
        }

        if (isFineEnabled) {
            log.fine(functionName + ": returning params=" + params.toString());
        }

        return params;
    }

    /**
     * This method gets the PKIXRevocationChecker of the SUN PKIX CertPathValidator,
     * with its options set from the current RevocationInfo.
     *
     * @return PKIXRevocationChecker
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws UnsupportedOperationException
     */
    private PKIXRevocationChecker getJaltatiaRevocationChecker()
        throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedOperationException
    {
        final String functionName = "getJaltatiaRevocationChecker";
        final boolean isFineEnabled = log.isFineEnabled();
        String certPathValidatorAlgorithm = ALGO_PKIX;  // PKIX is default for X509 (usually Sun Java)
        String certPathValidatorProvider = PROVIDER_SUN; 
        RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();
        PKIXRevocationChecker revocationChecker = null;
        CertPathValidator cpv = null;

        try {
            // The validator is looked up by the SUN provider name, so this throws
            // NoSuchProviderException when no provider of that name is registered. Each
            // getRevocationChecker call returns a new checker. The options set below therefore
            // belong only to the one PKIXParameters being built and do not leak into other
            // factories.
            cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm, certPathValidatorProvider);

            if (isFineEnabled){
                log.fine(functionName + ": "
                    + " revocationInfo=" + revocationInfo
                    + ", CertPathValidator.getDefaultType()=" + CertPathValidator.getDefaultType()
                    + ", certPathValidatorAlgorithm=" + certPathValidatorAlgorithm
                    + ", certPathValidatorProvider=" + certPathValidatorProvider
                    + ", cpv.getProvider()=" + cpv.getProvider()
                    + ", cpv.getAlgorithm()=" + cpv.getAlgorithm()
                );
            }

            // start with default (may need to create one from factory, for BC)
            revocationChecker = (PKIXRevocationChecker) cpv.getRevocationChecker();
            if (isFineEnabled){
                log.fine(functionName + ": revocationChecker=" + revocationChecker + revocationChecker.getOptions());
            }

            // now set parameters from revocationInfo
            HashSet<PKIXRevocationChecker.Option> set = new HashSet<>();

            // according to RevocationInfo, set pre-defined options.  leave the rest as defaults.
                    
            // Only set options that differ from what we know are always the defaults. e.g.

            // Default is hard fail if no option is set
            if (revocationInfo.isSoftFailAllowed()) {
                // Without SOFT_FAIL, a status that cannot be determined fails validation, for
                // example when the OCSP responder or CRL location cannot be reached. With it, such
                // failures to obtain a status are tolerated, but a certificate found revoked still
                // fails.
                set.add(PKIXRevocationChecker.Option.SOFT_FAIL);
            }

            // default is to also check the intermediate and trust anchors certs if only check end entity not set
            // (except CertPath already removes trust anchors)
            if (revocationInfo.checkEndEntityOnly()) {
                // Only the target certificate of the path is checked; intermediate CA certificates
                // are not checked for revocation.
                set.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
            }

            // default is fallback allowed == true.  (needed if both CRLs in cert and OCSP info in cert)
            if (!revocationInfo.isFallbackAllowed()) {
                // NO_FALLBACK stops the checker from trying the second mechanism after the first
                // gives no status. That is CRLs when OCSP is preferred, or OCSP when CRLs are
                // preferred.
                set.add(PKIXRevocationChecker.Option.NO_FALLBACK);
            }

            // default is OCSP preferred over CRL
            if (!revocationInfo.isOcspPreferred()) {
                // CRLs are consulted first, and OCSP becomes the fallback unless NO_FALLBACK is
                // also set.
                set.add(PKIXRevocationChecker.Option.PREFER_CRLS);
            }
            
            // setOptions replaces the whole option set, and a new checker starts with an empty
            // set. Skipping the call when nothing was added leaves the same defaults: hard fail,
            // check every certificate in the path, fallback allowed, OCSP first. Example: soft
            // fail allowed, end-entity-only off, fallback allowed, OCSP not preferred gives the
            // set {SOFT_FAIL, PREFER_CRLS}.
            if (!set.isEmpty()) {
                revocationChecker.setOptions(set);
            }
            
            if (isFineEnabled){
                log.fine(functionName + ": Revocation Options set., set=" + set
                        + ", revocationInfo=" + revocationInfo
                        + ", revocationChecker=" + revocationChecker + ", getOptions=" + revocationChecker.getOptions());
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException | UnsupportedOperationException e) {
            log.error(functionName + ": Error getting revocation checker. revocationInfo=" + revocationInfo
                    + ", CertPathValidator.getDefaultType()=" + CertPathValidator.getDefaultType()
                    + ", certPathValidatorAlgorithm=" + certPathValidatorAlgorithm
                    + ", certPathValidatorProvider=" + certPathValidatorProvider
                    , e);
            throw e;
        }

        return revocationChecker;
    }


    /**
     * This method gets a trustMgrFactory using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param trustStorePath - path to trust keyStore (used to determine trust
     *            for the network connection
     * @param trustStoreType - which protocol used for the trust keyStore (e.g.
     *            JKS, or JCEKS)
     * @param trustStoreProvider - provider used for the trust keyStore
     * @param trustStorePassword string password to protect the trustStore.
     * @return TrustManagerFactory
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * @throws InvalidAlgorithmParameterException
     * @see #getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword, String trustManagerFactoryAlgorithm)
     */
    public TrustManagerFactory getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider,
        char[] trustStorePassword)
        throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        // A null array stays null, so the javax.net.ssl.trustStorePassword default still applies
        // further down.
        return getTrustMgrFactory(trustStorePath, trustStoreType, trustStoreProvider,
                                trustStorePassword == null ? null : new String(trustStorePassword));
    }

    /**
     * This method gets a PKIX trustMgrFactory using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param trustStorePath - path to trust keyStore (used to determine trust
     *            for the network connection
     * @param trustStoreType - which protocol used for the trust keyStore (e.g.
     *            JKS, or JCEKS)
     * @param trustStoreProvider - provider used for the trust keyStore
     * @param trustStorePassword string password to protect the trustStore.
     * @return TrustManagerFactory
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * @throws InvalidAlgorithmParameterException
     * @see #getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword, String trustManagerFactoryAlgorithm)
     */
    public TrustManagerFactory getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider,
        String trustStorePassword)
        throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        // PKIX is passed instead of TrustManagerFactory.getDefaultAlgorithm() or the
        // ssl.TrustManagerFactory.algorithm property. The factory is later initialised with
        // CertPathTrustManagerParameters, which only a PKIX factory accepts.
        return getTrustMgrFactory(trustStorePath, trustStoreType, trustStoreProvider,
                                    trustStorePassword, ALGO_PKIX);
    }

    /**
     * This method supplies a trustMgrFactory using the given parameters along
     * with some defaults (used if the parameters are null) from Java Security Properties.
     * <br>The order of precedence is:
     * <ol>
     * <li> explicit parameter (non-null)
     * <li> java runtime property (non-null)
     * <li> Sun Java Security default (non-null)
     * <li> Java Virtual Machine default (non-null)
     * </ol>
     *
     * @param trustStorePath - path to trust keyStore (used to determine trust
     *            for the network connection
     * @param trustStoreType - which protocol used for the trust keyStore (e.g.
     *            JKS, or JCEKS)
     * @param trustStoreProvider - provider used for the trust keyStore
     * @param trustStorePassword string password to protect the trustStore.
     * @param trustManagerFactoryAlgorithm which type of TrustManagerFactory to
     *            return (X509 based) - PKIX is the default.
     * @return TrustManagerFactory (Can return trustManagerFactory.getTrustManagers()
     *         size zero if trusting nothing).
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public TrustManagerFactory getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider,
            String trustStorePassword, String trustManagerFactoryAlgorithm)
        throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException
    {
        final String functionName = "getTrustMgrFactory";
        final boolean isFineEnabled = log.isFineEnabled();
        TrustManagerFactory trustMgrFactory = null;

        try {
            if (isFineEnabled){
                log.fine(functionName + ": trustStorePath=" + trustStorePath
                        + ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
                        + ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
                        + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                        + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                        + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
                        + ", " + SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM
                        + ", TrustManagerFactory.getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm()
                        + ", " + "useDefaultRevocationChecker" + "=" + useDefaultRevocationChecker
                        + ", " + "useCustomRevocationChecker" + "=" + useCustomRevocationChecker
                        + ", " + "disablePrefetchedCrls" + "=" + disablePrefetchedCrls
                );
            }

            // fill in parameters with defaults from Security properties if the values sent by the caller are null.
            if (trustStorePath == null) {
                // Only null means "use the default". An empty string is not null and is passed on
                // as given.
                trustStorePath = DEFAULT_TRUST_STORE_PATH;
            }
            if (trustStoreType == null) {
                trustStoreType = DEFAULT_TRUST_STORE_TYPE;
            }
            if (trustStorePassword == null) {
                trustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
            }
            if (trustStoreProvider == null) {
                trustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
            }

            // This is reached only when a caller of this 5-argument form passes null, because the
            // overloads above always pass PKIX. If the property or the JDK default names an
            // algorithm that rejects CertPathTrustManagerParameters, initialisation in the called
            // method throws InvalidAlgorithmParameterException.
            if (trustManagerFactoryAlgorithm == null) {
                trustManagerFactoryAlgorithm = DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM;
                if (trustManagerFactoryAlgorithm == null) {
                    // assume private trust manager type is the same as the Sun Java default
                    trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                }
            }

            // The trust store file is read and parsed again on every call. A changed file takes
            // effect for factories created afterwards; factories already created keep the anchors
            // they were built with.
            KeyStore trustStore = getTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword);

            trustMgrFactory = getTrustMgrFactory(trustStore, trustManagerFactoryAlgorithm);

        } catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error(functionName + ": Error getting TrustMgrFactory." + ": trustStorePath=" + trustStorePath
                    + ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
                    + ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
                    + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                    + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                    + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
                    + ", " + SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM
                    + ", TrustManagerFactory.getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm()
                    + ", " + "useDefaultRevocationChecker" + "=" + useDefaultRevocationChecker
                    + ", " + "useCustomRevocationChecker" + "=" + useCustomRevocationChecker
                    + ", " + "disablePrefetchedCrls" + "=" + disablePrefetchedCrls
                    , e);
            throw e;
        }

        return trustMgrFactory;
    }

    /**
     * This method supplies a PKIX trustMgrFactory using a partial
     * trustStore.
     * (trustStore only contains entries that are trusted for client/server only).
     *
     * @param trustStore - trustStore to use for trust determination
     * @return TrustManagerFactory using the PKIX algorithm.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     * @see #getTrustMgrFactory(KeyStore trustStore, String trustManagerFactoryAlgorithm)
     */
    public TrustManagerFactory getTrustMgrFactory(KeyStore trustStore)
        throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        final String functionName = "getTrustMgrFactory";
        final boolean isFineEnabled = log.isFineEnabled();

        if (isFineEnabled) {
            log.fine(functionName + ": no algorithm specified, defaulting to " + ALGO_PKIX);
        }

        // PKIX is passed for the same reason as the String overload:
        // CertPathTrustManagerParameters is accepted only by a PKIX factory.
        return getTrustMgrFactory(trustStore, ALGO_PKIX);
    }

    /**
     * This method supplies a trustMgrFactory using a partial trustStore.
     * (trustStore only contains entries that are trusted for client/server only).
     *
     * @param trustStore - trustStore to use for trust determination
     * @param trustManagerFactoryAlgorithm which type of TrustManagerFactory to return
     *           (X509 based) - PKIX is the default.
     * @return TrustManagerFactory
     *         (Can return trustManagerFactory.getTrustManagers().size() = zero if trusting nothing).
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     */
    public TrustManagerFactory getTrustMgrFactory(KeyStore trustStore, String trustManagerFactoryAlgorithm)
        throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        final String functionName = "getTrustMgrFactory";
        final boolean isFineEnabled = log.isFineEnabled();
        TrustManagerFactory trustMgrFactory = null;

        try {
            if (isFineEnabled) {
                log.fine(functionName + ": trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
                        + ", " + SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM + "=" + DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM
                        + ", TrustManagerFactory.getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm()
                        + ", " + "useDefaultRevocationChecker" + "=" + useDefaultRevocationChecker
                        + ", " + "useCustomRevocationChecker" + "=" + useCustomRevocationChecker
                        + ", " + "disablePrefetchedCrls" + "=" + disablePrefetchedCrls
                );
            }
            
            if(dumpStackIsEnabled) {
                Thread.dumpStack();
            }

            // fill in parameters with defaults from Security properties if the values sent by the caller are null.
            if (trustManagerFactoryAlgorithm == null) {
                trustManagerFactoryAlgorithm = DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM;
                if (trustManagerFactoryAlgorithm == null) {
                    // assume private trust manager type is the same as the Sun Java default
                    trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                }
            }

            // These parameters carry both the trust anchors and the revocation setup. Every chain
            // the resulting trust manager checks is validated against them, including chains
            // checked during TLS handshakes.
            PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);

            // create trustMgrFactory using params generated from revocation parameters
            CertPathTrustManagerParameters certPathParams = new CertPathTrustManagerParameters(params);
            trustMgrFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);

            // Only a PKIX trust manager factory accepts CertPathTrustManagerParameters. An
            // algorithm that does not use ManagerFactoryParameters, such as SunX509, throws
            // InvalidAlgorithmParameterException here. That is why the convenience overloads pass
            // PKIX.
            trustMgrFactory.init(certPathParams);

            if (isFineEnabled) {
                log.fine(functionName + ": Initialized trustMgrFactory, certPathParams=" + certPathParams
                        +", trustManagerFactory=" + trustMgrFactory
                        + ", getAlgorithm()=" + trustMgrFactory.getAlgorithm()
                        + ", getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm()
                        + ", getProvider()=" + trustMgrFactory.getProvider()
                        + ", getTrustManagers()=" + trustMgrFactory.getTrustManagers()
                        ); 
            }

        } catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            // NoSuchProviderException from the revocation checker setup is not caught here.
            // getJaltatiaRevocationChecker has already logged it before it propagates.
            log.error(functionName + ": Error getting trustMgrFactory. trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
                    + ", " + "DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM" + "=" + DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM
                    + ", TrustManagerFactory.getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm() 
                    + ", " + "useDefaultRevocationChecker" + "=" + useDefaultRevocationChecker
                    + ", " + "useCustomRevocationChecker" + "=" + useCustomRevocationChecker
                    + ", " + "disablePrefetchedCrls" + "=" + disablePrefetchedCrls
                    , e);
            throw e;
        }

        return trustMgrFactory;
    }


    /**
     * This method gets a keyStore using a given trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword.
     * This keyStore can then be used to create a TrustManagerFactory be applying a trustManagerFactoryAlgorithm.
     * to this keyStore.
     *
     * This keyStore can be used as if used as a trustStore to limit the trust for an ECP application.
     * In this case, only trust one (other end) cert should be stored in it!
     *
     * @param trustStorePath
     * @param trustStoreType
     * @param trustStoreProvider
     * @param trustStorePassword
     * @return trustKeyStore
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public KeyStore getTrustStore(String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword)
        throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        final String functionName = "getTrustStore";
        final boolean isFineEnabled = log.isFineEnabled();
        KeyStore trustStore = null;

        if (isFineEnabled){
            log.fine(functionName + ": trustStorePath=" + trustStorePath
                    + ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
                    + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                    + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                    + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
            );
        }

        // fill in parameters with defaults from Security properties if the values sent by the caller are null.
        if (trustStorePath == null) {
            trustStorePath = DEFAULT_TRUST_STORE_PATH;
        }
        if (trustStoreType == null) {
            trustStoreType = DEFAULT_TRUST_STORE_TYPE;
        }
        if (trustStoreProvider == null) {
            trustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
        }
        if (trustStorePassword == null) {
            trustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
        }

        // The path must resolve to non-null, from the argument or from javax.net.ssl.trustStore.
        // Try-with-resources closes the stream on success and on failure.
        try (FileInputStream fileInputStream = new FileInputStream(trustStorePath))
        {
            // Retrieve our keyStore
            if (trustStoreProvider == null) {
                // With no provider, the first registered provider supporting the type is used. A
                // named provider that is not registered gives NoSuchProviderException.
                trustStore = KeyStore.getInstance(trustStoreType);
            } else {
                trustStore = KeyStore.getInstance(trustStoreType, trustStoreProvider);
            }

            // a trustStore without a password is loaded without integrity check
            trustStore.load(fileInputStream, trustStorePassword == null ? null : trustStorePassword.toCharArray());

        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error(functionName + ": Error getting trustStore." + ": trustStorePath=" + trustStorePath
                    + ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
                    + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                    + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                    + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
                    , e);
            throw e;
        }

        return trustStore;
    }

    /**
     * This method uses PKIX strategy to validate the given certificate chain
     * against the trustStore.
     * <br>Also, generates the certPath to use in the evaluation as well.
     *
     * @param certificateChain
     *            - the certificates from which a certPath will
     *            be created.
     * @param trustStorePath - path to trust keyStore (used to determine trust
     *            for the network connection.
     * @param trustStoreType - which protocol used for the trust keyStore (e.g.
     *            JKS, or JCEKS).
     * @param trustStoreProvider - provider used for the trust keyStore.
     * @param trustStorePassword string password to protect the trustStore.
     * @return boolean denoting if certificate chain is valid & trusted.
     * @throws CertificateException
     * @throws CertPathValidatorException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public boolean isCertificateTrusted(List<Certificate> certificateChain, String trustStorePath, String trustStoreType, String trustStoreProvider, char[] trustStorePassword)
        throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // A null array stays null so the trust store password default still applies. Otherwise the
        // chars are copied into a String for the String overload.
        return isCertificateTrusted(certificateChain, trustStorePath, trustStoreType, trustStoreProvider,
                trustStorePassword == null ? null : new String(trustStorePassword) );
    }


    /**
     * This method uses PKIX strategy to validate the given certificate chain
     * against the trustStore.
     * <br>Also, generates the certPath to use in the evaluation as well.
     *
     * @param certificateChain - the certificates from which a
     *            certPath will be created.
     * @param trustStorePath - path to trust keyStore (used to determine trust
     *            for the network connection.
     * @param trustStoreType - which protocol used for the trust keyStore (e.g.
     *            JKS or JCEKS).
     * @param trustStoreProvider - provider used for the trust keyStore.
     * @param trustStorePassword string password to protect the trustStore.
     * @return boolean denoting if certificate chain is valid & trusted.
     * @throws CertificateException
     * @throws CertPathValidatorException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public boolean isCertificateTrusted(List<Certificate> certificateChain, String trustStorePath, String trustStoreType, String trustStoreProvider, String trustStorePassword)
        throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // This method returns true or throws; it never returns false. A revoked, expired or
        // untrusted chain surfaces as CertPathValidatorException after being logged, so callers
        // must treat an exception as not trusted.
        final String functionName = "isCertificateTrusted";
        final boolean isFineEnabled = log.isFineEnabled();

        try {
            if (isFineEnabled) {
                log.fine(functionName + " certificateChain=" + certificateChain
                    + ", trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType
                    + ", trustStoreProvider=" + trustStoreProvider 
                    + ", CertPathValidator.getDefaultType()=" + CertPathValidator.getDefaultType()
                    + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                    + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                    + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
                    );
            }

            // fill in parameters with defaults from Security properties if the values sent by the caller are null.
            if (trustStorePath == null) {
                // The defaults filled here are filled again inside getTrustStore. Filling them
                // here as well makes the error log below show the values actually used rather than
                // the nulls passed in.
                trustStorePath = DEFAULT_TRUST_STORE_PATH;
            }
            if (trustStoreType == null) {
                trustStoreType = DEFAULT_TRUST_STORE_TYPE;
            }
            if (trustStoreProvider == null) {
                trustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
            }
            if (trustStorePassword == null) {
                trustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
            }

            // The trust store file is opened and parsed again on every call. A changed file takes
            // effect on the next validation, at the cost of one file read per call.
            KeyStore trustStore = getTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword);

            PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);

            // determine certificate factory using either the provided provider or the default for the cert type
            String certificateFactoryAlgorithm = ALGO_X509;
            // The first registered provider that supports X.509 certificates parses the chain;
            // which one that is depends on provider order in the running JVM.
            String certificateFactoryProvider = null; // use the default provider (& rely on dependency on libs imported to work right!)
            CertificateFactory cf = null;
            if (certificateFactoryProvider == null) {
                cf = CertificateFactory.getInstance(certificateFactoryAlgorithm);
            } else {
                cf = CertificateFactory.getInstance(certificateFactoryAlgorithm, certificateFactoryProvider);
            }   
            
            // Perform PKIX validation 
            String certPathValidatorAlgorithm = ALGO_PKIX;
            String certPathValidatorProvider = null; // use the default provider
            
            CertPathValidator cpv = null;
            if (certPathValidatorProvider == null) {
                // No provider is named, so the first registered PKIX validator is used. The
                // revocation checker placed in params by getJaltatiaRevocationChecker always comes
                // from the SUN provider, whichever validator runs it.
                cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm);
            } else {
                 cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm, certPathValidatorProvider);
            }

            // The list must start with the target certificate, and each certificate must be issued
            // by the next one toward the trust anchor. The generated path keeps that order, and
            // validation fails if the order is broken.
            CertPath certPath = cf.generateCertPath(certificateChain);

            // check the certificate chain
            cpv.validate(certPath, params);

            // no exception means it was trusted (at least not revoked)
            return true;

        } catch (CertificateException | CertPathValidatorException | InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error(functionName + ": Error validating certificate chain. certificateChain=" + certificateChain
                    + ", trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType
                    + ", trustStoreProvider=" + trustStoreProvider
                    + ", " + SYSTEM_PARAM_TRUST_STORE + "=" + DEFAULT_TRUST_STORE_PATH
                    + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + DEFAULT_TRUST_STORE_TYPE
                    + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + DEFAULT_TRUST_STORE_PROVIDER
                    , e);
            // The original exception type is rethrown after logging, so callers can still tell a
            // validation failure from a store loading failure.
            throw e;
        }
    }

    /**
     * This method fills in a crlStore with Prefetched CRLs (if any) from RevocationInfo to be used for Revocation Checking
     *
     * @return CertStore for Prefetched CRL checking
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    CertStore getPrefetchedCrls()
            throws InvalidAlgorithmParameterException, IOException, NoSuchAlgorithmException
    {
        final String functionName = "getPrefetchedCrls";
        final boolean isFineEnabled = log.isFineEnabled();
        RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();
        CertStore crlStore = null;
        
        try {
            // The list must not be null, because CollectionCertStoreParameters throws
            // NullPointerException for a null collection.
            List<X509CRL> crlList = revocationInfo.getCrlList();
            CertStoreParameters crlParams = new CollectionCertStoreParameters(crlList);
            // The Collection store serves the CRLs held by RevocationInfo to the validator. An
            // empty list gives an empty store, and revocation checking then relies on live CRL or
            // OCSP lookups.
            crlStore = CertStore.getInstance("Collection", crlParams);
            
            if (isFineEnabled) {
                log.fine(functionName + ": prefetched CRL List=" + crlList
                        + ", crlList.size()=" + crlList.size()
                        + ", crlStore=" + crlStore 
                );
            }
        } catch (InvalidAlgorithmParameterException | IOException | NoSuchAlgorithmException e) {
            log.error(functionName + ": Error getting Prefetched CRLs." + ", RevocationInfo=" + revocationInfo, e);
            throw e;
        }

        return crlStore;
    }
}
