/*
 * Holds shared constants for the store service: HTTP header names, ports, schema file names,
 * device-handle fragments and setting names, plus Cassandra connection settings. Some Cassandra
 * values are resolved once, when the class is initialized, from environment variables through
 * getEnvInteger and getEnvBoolean, each falling back to a built-in default. Static fields
 * initialize in source order, so a field read by another initializer must be declared above it.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class UStoreCommonConstants {
	// Initialized first so that the env lookups below can log
	private static final Logger log = AsmLogger.getLogger(UStoreCommonConstants.class);

	/**
	 * HTTP response header names; the X-prefixed ones are custom headers.
	 */
	public static final String LOCATION_HEADER = "Location";
	public static final String USTORE_FAULT_DESCRIPTION = "X-Av-US-FaultDescription";
	public static final String USTORE_FAULT_CODE = "X-Av-US-FaultCode";
	public static final String USTORE_SECONDARY_LOCATION = "X-Av-US-SecondaryLocation";
	public static final String USTORE_ORIGINAL_PORT = "X-Av-Server-Port";
	public static final String NO_ENTRY = "NoEntryFound";
	public static final int USTORE_HTTP_PORT_LOCAL = 8280;
	public static final int USTORE_HTTP_PORT_REMOTE = 9180;

	// Max call logs that can be present per CommProfileSet.
	public static final int MAX_CALL_LOGS_PER_COMMPROFILESET = 100;
	public static final int DELETE_ALL_CALL_LOGS = 0;
	


	//Schema Files
	public static final String SCHEMA_PATH="/opt/Jaltatia/ustore/schema/";
	
	/**
	 * These are file names only. SCHEMA_PATH ends with a slash, so SCHEMA_PATH followed by one of
	 * these names forms a path inside that directory.
	 */
	public static final String CONTACT_CF_SCHEMA = "Contact.cql3";
	public static final String DEVICE_CF_SCHEMA = "Device.cql3";
	public static final String MOST_RECENT_DEVICE_CF_SCHEMA = "most_recent_device.cql3";
	public static final String SMGR_CONTACT_REF_CF_SCHEMA = "smgr_contact_ref.cql3";
	public static final String CALL_HISTORY_CF_SCHEMA = "CallHistory.cql3";
	
	public static final long DUPLICATE_CALL_LOG_TIME_WINDOW = 5000;  //5 seconds

	public static final String KEYSPACE_MARKER = "__KEYSPACE__";
	public static final String GLOBAL_USER_DC_KS = "global_user_dc" ;
	
	public static final String DEVICE_SETTINGS = "DeviceSettings";
	public static final String VERSION = "version";
	public static final String HANDLE_96x0 = "96x0";
	public static final String HANDLE_96x0_EMULATOR = "EMUL";
	public static final String HANDLE_96x1 = "96x1";
	public static final String HANDLE_96xx = "96xx";
	public static final String HANDLE_J100 = "J100"; 

	public static final int MAX_FAVORITES_96xx = 9;
	public static final String FAVORITES_SEPARATOR = ",";
	
	public static final String XML = "XML";
	public static final String CONFIG = "Config";
	public static final String PUBLIC = "public";
	public static final String VOLUME = "Volume";
	/**
	 * Same text as COMMON_HANDLE further down; changing one does not change the other.
	 */
	public static final String COMMON_DEVICE_HANDLE = "@@Avaya@@Common";

	public static final String CONFIG_DATA_NAMESPACE = "http://xml.jaltatia.com/endpointAPI";
	
	// Self configuration
	
	public static final String CASSANDRA_CLUSTER_PORT_VARNAME	= "CASSANDRA_CLUSTER_PORT";
	/**
	 * Environment variable names, not values; the port, JMX and TLS names are looked up by the
	 * initializers below.
	 */
	public static final String CASSANDRA_CQL_PORT_VARNAME	= "CASSANDRA_NATIVE_PORT";
	public static final String CASSANDRA_CQL_PORT_SSL_VARNAME	= "CASSANDRA_NATIVE_PORT_SSL";
	public static final String CASSANDRA_JMX_PORT_VARNAME	= "CASSANDRA_JMX_PORT";
	public static final String CASSANDRA_USERNAME_VARNAME	= "CASSANDRA_USER";
	public static final String CASSANDRA_PASSWORD_VARNAME	= "CASSANDRA_PASSWORD";
	public	static final String CASSANDRA_USERNAME_VALUE = "5754504c3562796e6f6657754f57586c6230637578513d3d";
	public	static final String CASSANDRA_PASSWORD_VALUE = "6c1510b430bcea8184261356309b535335cacf3472f39674";
	public static final String CASSANDRA_CLIENT_TLS_VARNAME	= "CASSANDRA_CLIENT_TLS";

	public static final String CASSANDRA_SUPER_USER_VARNAME	= "CASSANDRA_SUPER_USER";
	public	static final String CASSANDRA_SUPER_USER_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";
	
	public static final String CASSANDRA_SUPER_PASSWORD_VARNAME	= "CASSANDRA_SUPER_PASSWORD";
	public	static final String CASSANDRA_SUPER_PASSWORD_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";

	
	/**
	 * Resolved once at class load, so changing the environment afterwards does not affect these
	 * values.
	 */
	public static final int CASSANDRA_CLUSTER_PORT = getEnvInteger(CASSANDRA_CLUSTER_PORT_VARNAME, 7000).intValue();
	public static final int CASSANDRA_CQL_PORT = getEnvInteger(CASSANDRA_CQL_PORT_VARNAME, 9142).intValue();
	/**
	 * Defaults to whatever CASSANDRA_CQL_PORT resolved to, so it must stay declared after that
	 * field. With neither variable set, both are 9142; with only CASSANDRA_NATIVE_PORT=9200 set,
	 * both are 9200.
	 */
	public static final int CASSANDRA_CQL_PORT_SSL = getEnvInteger(CASSANDRA_CQL_PORT_SSL_VARNAME, CASSANDRA_CQL_PORT).intValue();
	public static final int CASSANDRA_JMX_PORT = getEnvInteger(CASSANDRA_JMX_PORT_VARNAME, 8085).intValue();
	/**
	 * Only the text true, in any letter case, turns TLS on (see getEnvBoolean).
	 */
	public static final boolean CASSANDRA_CLIENT_TLS = getEnvBoolean(CASSANDRA_CLIENT_TLS_VARNAME, false).booleanValue();
	
	
	public static final String CASSANDRA_CMD_TIMEOUT_VARNAME = "CASSANDRA_CMD_TIMEOUT";
	
	/**
	 * Returns the default when the variable is unset or is not a valid integer, so the result is
	 * non-null whenever dfltValue is.
	 */
	public static Integer getEnvInteger(String name, Integer dfltValue) {
	    final String fcn_name = "getEnvInteger";
		String value = System.getenv(name);
		if (value == null) {
			return dfltValue;
		}
		try {
			// Integer.decode also accepts hex and octal forms: 0x1F gives 31 and 010 gives 8. A
			// value such as 09142 throws, because 9 is not an octal digit, so the default is used
			// and an error is logged.
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			log.error(fcn_name + ": NumberFormatException thrown retrieving " + name + ", value=" + value);
			return dfltValue;
		}
		
	}
	
	/**
	 * An unset variable returns the default; any set value, even an empty one, yields a real true
	 * or false instead.
	 */
	public static Boolean getEnvBoolean(String name, Boolean dfltValue) {
		String value = System.getenv(name);
		if (value == null) {
			return dfltValue;
		}
		// Boolean.valueOf is true only for true, ignoring case, so yes or 1 give false rather than
		// the default.
		return Boolean.valueOf(value);
		
	}
	  
	  /*
	 * CS 1000 constants
	 */
	/**
	 * CS 1000 cscontacttype enum
	 */
	public final static String cscontactTypeEnum ="cscontacttypeenum ";
	/**
	 * CS 1000 cscontactcategoryenum
	 */
	public final static String cscontactCategoryEnum ="cscontactcategoryenum ";
	/**
	 * CS 1000 cshandletypeenum
	 */
	public final static String cshandleTypeEnum ="cshandletypeenum ";
	/**
	 * CS 1000 cshandlesubtypeenum
	 */
	public final static String cshandleSubtypeEnum ="cshandlesubtypeenum ";	
  public final static String MANUFACTURED_HANDLE_PREFIX ="ep__";
  public final static String AADS_SYSTEM_TYPE = "Jaltatia Aura Device Services";
  public final static String CS1K_DEVICE_FAMILY_START = "CS1k";
  public final static String DEVICE_HANDLE_START = "@@Jaltatia@@";
  public final static String J100_DEVICE_HANDLE_START="J1";
  public final static String J100_DEVICE_HANDLE_END = "00";
  public final static String J1X9_DEVICE_HANDLE_END="9";
  public final static String J1X9CC_DEVICE_HANDLE_END="9CC";
  public final static String JSERIES_DEVICE_HANDLE_GENERIC_DIGIT="X";
  /**
   * The start, generic digit and end fragments spell out these models: J1 + X + 9 is J1X9 (four
   * characters) and J1 + X + 9CC is J1X9CC (six).
   */
  public final static String JSERIES_GENERIC_4_DIGIT_DEVICE_MODEL = "J1X9";
  public final static String JSERIES_GENERIC_6_DIGIT_DEVICE_MODEL = "J1X9CC";
  /**
   * Both parts are compile-time constants, so this is DEVICE_HANDLE_START immediately followed by
   * J1, whatever the declaration order.
   */
  public final static String JSERIES_DEVICE_HANDLE_START = DEVICE_HANDLE_START + J100_DEVICE_HANDLE_START;
  public final static String K100_DEVICE_HANDLE_START = "K1";
  /**
   * Same text as COMMON_DEVICE_HANDLE.
   */
  public final static String COMMON_HANDLE= "@@Avaya@@Common";
  public static final String FAVORITES = "Favorites";
  public static final String USER_PREFERRED_LANGUAGE = "UserPreferredLanguage";
  public static final String USER_PREFERRED_LANGUAGE_CS1K = "Language";
  public static final String PERSONAL_LABELS = "PersonalLabels";
  public static final String TIME_FORMAT = "TimeFormat";
  public static final String DEFAULT_SMGR_LANGAUGE = "English";
  
  
}
