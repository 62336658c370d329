/*
 * Holds one instance's monitoring, CDR, logging and linked-id settings on top of the identity
 * fields passed to the Instance superclass. Every field declared here is final and is set only by
 * one of three constructors: one fills in defaults, one takes every value, and one takes most
 * values and passes them on to the full constructor with fixed values for the rest. The getters
 * return the raw fields, and getInstanceMonitoringParameters groups the five monitoring values
 * into a new object. equals and hashCode each start from the superclass result and cover the same
 * twenty fields, so two equal objects always get the same hash.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class AsmInstance extends Instance
{

   /**
    * Java serialization checks this value when reading a stored object, so changing it makes
    * previously serialized AsmInstance data unreadable.
    */
   private static final long serialVersionUID = -884460492861440727L;

   /*
    * Monitoring parameters. They govern the behavior of the monitoring
    * mechanism of the instance.
    */
   protected final boolean isMonitoring;

   /**
    * Proactive monitoring timer in seconds.
    */
   protected final int monitorProactiveSecs;

   /**
    * Reactive monitoring timer in seconds.
    */
   protected final int monitorReactiveSecs;

   /**
    * Number of monitoring retries.
    */
   protected final int monitorRetries;

   /**
    * Number of OK responses expected by the monitoring.
    */
   protected final int monitorOkResponses;

   /*
    * CDR (call detail record) parameters.
    */
   /**
    * If 'true', then CDR is enabled for this instance
    */
   protected final boolean cdrEnabled;

   /**
    * File format of CDR. For example, "standard_flat" can be used
    */
   protected final String cdrFileFormat;

   /**
    * Whether CDR covers user to user calls.
    */
   protected final boolean cdrUserToUserCalls;

   /**
    * Whether CDR covers incomplete calls.
    */
   protected final boolean cdrIncompleteCalls;

   /*
    * ERR_ON_NOTIFY_FAILURE configuration flag.
    */
   protected final boolean errOnNotifyFailure;

   /*
    * HONOR_PHASE_EQUAL_ENDPOINT configuration flag.
    */
   protected final boolean honorPhaseEqualEndpoint;

   /**
    * These ids are nullable, and both constructors that don't take them as arguments leave them
    * null; equals counts two nulls as a match.
    */
   protected final Long branchAdaptationId;
   protected final Long cmAppId;
   protected final boolean maintenanceMode;
   
   protected final Long storageClusterId;
   protected final Long aadsApplicationSystemId;

   /**
    * The default constructor stores null here but the shorter delegating constructor stores "",
    * and equals compares with String.equals, so objects built through those two paths are never
    * equal on these fields.
    */
   protected final String syslog_server1;
   protected final String syslog_server2;
   protected final Integer logRotationDays;
   /**
    * cdrPassword and logRotationDays take part in equals and hashCode but are left out of
    * toString.
    */
   protected final String cdrPassword;


	/**
	 * Builds an instance from identity values only and applies fixed defaults: monitoring on with
	 * 920 proactive and 15 reactive seconds, 3 retries and 1 OK response, CDR on with the
	 * "standard_flat" format and both call kinds covered, both flags true, maintenance off and
	 * every optional value null.
	 */
	public AsmInstance(long id, long sipEntityId,
			String managementAccessPointHostName, boolean isBranch) {
		super(id, sipEntityId, managementAccessPointHostName, isBranch);
		// Default values
		this.isMonitoring = true;
		this.monitorProactiveSecs = 920;
		this.monitorReactiveSecs = 15;
		this.monitorRetries = 3;
		this.monitorOkResponses = 1;
		this.cdrEnabled = true;
		this.cdrFileFormat = "standard_flat";
		this.cdrUserToUserCalls = true;
		this.cdrIncompleteCalls = true;
		this.errOnNotifyFailure = true;
		this.honorPhaseEqualEndpoint = true;

		this.branchAdaptationId = null;
		this.cmAppId = null;
		this.maintenanceMode = false;
		
		this.storageClusterId = null;
		this.aadsApplicationSystemId = null;
        this.syslog_server1 = null;
        this.syslog_server2 = null;
        this.cdrPassword = null;
        this.logRotationDays = null;
	}

	/**
	 * Stores each argument exactly as given with no range or null checks, so negative timers, a
	 * null cdrFileFormat or null ids are all accepted and later show up unchanged in equals,
	 * hashCode and toString.
	 */
	public AsmInstance(long id, long sipEntityId,
			String managementAccessPointHostName, boolean isBranch,
			boolean isMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries, int monitorOkResponses,
			boolean cdrEnabled, String cdrFileFormat, boolean cdrUserToUserCalls,
			boolean cdrIncompleteCalls, boolean errOnNotifyFailure,
			boolean honorPhaseEqualEndpoint,
			Long branchAdaptationId, Long cmAppId,
			boolean maintenanceMode, 
			Long storageClusterId,
			Long aadsApplicationSystemId,
			String syslog_server1,
			String syslog_server2,
			String cdrPassword,
			Integer logRotationDays
			) {
		super(id, sipEntityId, managementAccessPointHostName, isBranch);
		this.isMonitoring = isMonitoring;
		this.monitorProactiveSecs = monitorProactiveSecs;
		this.monitorReactiveSecs = monitorReactiveSecs;
		this.monitorRetries = monitorRetries;
		this.monitorOkResponses = monitorOkResponses;

		this.cdrEnabled = cdrEnabled;
		this.cdrFileFormat = cdrFileFormat;
		this.cdrUserToUserCalls = cdrUserToUserCalls;
		this.cdrIncompleteCalls = cdrIncompleteCalls;
		this.errOnNotifyFailure = errOnNotifyFailure;
		this.honorPhaseEqualEndpoint = honorPhaseEqualEndpoint;

		this.branchAdaptationId = branchAdaptationId;
		this.cmAppId = cmAppId;
		this.maintenanceMode = maintenanceMode;

		this.storageClusterId = storageClusterId;
		this.aadsApplicationSystemId = aadsApplicationSystemId;
		
		this.syslog_server1 = syslog_server1;
		this.syslog_server2 = syslog_server2;
		this.cdrPassword = cdrPassword;
		this.logRotationDays = logRotationDays;
	}

   /**
    * Passes everything on to the full constructor, fixing monitorOkResponses at 1 (the same as the
    * default constructor), both syslog servers at "", and cdrPassword and logRotationDays at null.
    */
   public AsmInstance(long id, long sipEntityId,
		   String managementAccessPointHostName, boolean isBranch, boolean isMonitoring,
		   int monitorProactiveSecs, int monitorReactiveSecs,
		   int monitorRetries, boolean cdrEnabled, String cdrFileFormat, boolean cdrUserToUserCalls,
		   boolean cdrIncompleteCalls, boolean errOnNotifyFailure, boolean honorPhaseEqualEndpoint,
		   Long branchAdaptationId, Long cmAppId, boolean maintenanceMode, 
		   Long storageClusterId, Long aadsApplicationSystemId)
   {
	   this(id, sipEntityId, managementAccessPointHostName, isBranch, isMonitoring,
			   monitorProactiveSecs, monitorReactiveSecs, monitorRetries, 1,
			   cdrEnabled, cdrFileFormat, cdrUserToUserCalls, cdrIncompleteCalls,
			   errOnNotifyFailure, honorPhaseEqualEndpoint, branchAdaptationId, cmAppId, maintenanceMode, 
			   storageClusterId, aadsApplicationSystemId, "", "", null, null);    
   }



   /**
    * Returns the isBranch field inherited from Instance, which all three constructors set through
    * super.
    */
   @Override
   public boolean isBranch() {
       return isBranch;
   }

   /**
    * Creates a new parameters object on every call from the five stored monitoring values, so
    * callers get a snapshot of these fields rather than any link back to this instance.
    */
   public InstanceMonitoringParameters getInstanceMonitoringParameters()
   {
      return new InstanceMonitoringParameters(this.isMonitoring,
                                              this.monitorProactiveSecs,
                                              this.monitorReactiveSecs,
                                              this.monitorRetries,
                                              this.monitorOkResponses);
   }

   public boolean getIs_monitoring()
   {
      return this.isMonitoring;
   }

   public int getMonitor_proactive_secs()
   {
      return this.monitorProactiveSecs;
   }

   public int getMonitor_reactive_secs()
   {
      return this.monitorReactiveSecs;
   }

   public int getMonitor_retries()
   {
      return this.monitorRetries;
   }

   public int getMonitor_okResponses()
   {
      return this.monitorOkResponses;
   }

   public boolean getIs_Cdr_enabled()
   {
      return this.cdrEnabled;
   }

   public String getCdrFileFormat()
   {
      return this.cdrFileFormat;
   }

   public boolean cdrUserToUserCalls()
   {
      return this.cdrUserToUserCalls;
   }

   public boolean cdrIncompleteCalls()
   {
      return this.cdrIncompleteCalls;
   }

   public boolean getIs_Err_on_notify_failure()
   {
      return this.errOnNotifyFailure;
   }

   public boolean getHonor_phase_equal_endpoint()
   {
      return this.honorPhaseEqualEndpoint;
   }

   public Long getBranchAdaptationId()
   {
      return this.branchAdaptationId;
   }

   public Long getCmAppId()
   {
      return this.cmAppId;
   }

   public boolean isMaintenanceMode()
   {
      return this.maintenanceMode;
   }
   
   public Long getStorageClusterId()
   {
      return this.storageClusterId;
   }

   public Long getAadsApplicationSystemId()
   {
      return this.aadsApplicationSystemId;
   }

   public String getSyslog_server1() {
       return syslog_server1;
   }
   
   public String getSyslog_server2() {
       return syslog_server2;
   }

   public Integer getLogRotationDays() {
       return logRotationDays;
   }

   public String getCdrPassword() {
       return cdrPassword;
   }

   /**
    * Checks run in a fixed order: a same-reference shortcut, then the superclass fields, then an
    * exact-class match, then each field here, returning false at the first difference.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      // Comparing getClass() rather than using instanceof means an object of a subclass never
      // equals a plain AsmInstance, which keeps equals symmetric between the two.
      if (getClass() != obj.getClass())
         return false;
      AsmInstance other = (AsmInstance) obj;
      // Null-safe comparison: a null field matches only a null field, and otherwise the boxed
      // values are compared with equals rather than ==, which would compare references for Long
      // objects.
      if (this.aadsApplicationSystemId == null)
      {
         if (other.aadsApplicationSystemId != null)
            return false;
      }
      else if (!this.aadsApplicationSystemId.equals(other.aadsApplicationSystemId))
         return false;
      if (this.branchAdaptationId == null)
      {
         if (other.branchAdaptationId != null)
            return false;
      }
      else if (!this.branchAdaptationId.equals(other.branchAdaptationId))
         return false;
      if (this.cdrEnabled != other.cdrEnabled)
         return false;
      if (this.cdrFileFormat == null)
      {
         if (other.cdrFileFormat != null)
            return false;
      }
      else if (!this.cdrFileFormat.equals(other.cdrFileFormat))
         return false;
      if (this.cdrIncompleteCalls != other.cdrIncompleteCalls)
         return false;
      if (this.cdrUserToUserCalls != other.cdrUserToUserCalls)
         return false;
      if (this.cmAppId == null)
      {
         if (other.cmAppId != null)
            return false;
      }
      else if (!this.cmAppId.equals(other.cmAppId))
         return false;
      if (this.errOnNotifyFailure != other.errOnNotifyFailure)
         return false;
      if (this.honorPhaseEqualEndpoint != other.honorPhaseEqualEndpoint)
         return false;
      if (this.isMonitoring != other.isMonitoring)
         return false;
      if (this.maintenanceMode != other.maintenanceMode)
         return false;
      if (this.monitorProactiveSecs != other.monitorProactiveSecs)
         return false;
      if (this.monitorReactiveSecs != other.monitorReactiveSecs)
         return false;
      if (this.monitorRetries != other.monitorRetries)
         return false;
      if (this.monitorOkResponses != other.monitorOkResponses)
          return false;
      // This ternary has the same meaning as the if/else blocks above: null matches only null, and
      // otherwise String.equals decides.
      if (this.syslog_server1 == null ? other.syslog_server1 != null
          : !this.syslog_server1.equals(other.syslog_server1))
          return false;
      if (this.syslog_server2 == null ? other.syslog_server2 != null
          : !this.syslog_server2.equals(other.syslog_server2))
          return false;
      if (this.cdrPassword == null ? other.cdrPassword != null
          : !this.cdrPassword.equals(other.cdrPassword))
          return false;
      if (this.logRotationDays == null ? other.logRotationDays != null
          : !this.logRotationDays.equals(other.logRotationDays))
          return false;
      if (this.storageClusterId == null)
      {
         if (other.storageClusterId != null)
            return false;
      }
      else if (!this.storageClusterId.equals(other.storageClusterId))
         return false;
      return true;
   }

   /**
    * Uses the same fields as equals, so equal objects hash alike. For example, if super.hashCode()
    * is 1, both nullable ids are null and cdrEnabled is true, the result goes 31, then 961, then
    * 961*31+1231 = 31022; int overflow in later steps simply wraps.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((this.aadsApplicationSystemId == null) ? 0 : this.aadsApplicationSystemId.hashCode());
      result = prime * result + ((this.branchAdaptationId == null) ? 0 : this.branchAdaptationId.hashCode());
      // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
      // uses, and each null reference contributes 0.
      result = prime * result + (this.cdrEnabled ? 1231 : 1237);
      result = prime * result + ((this.cdrFileFormat == null) ? 0 : this.cdrFileFormat.hashCode());
      result = prime * result + (this.cdrIncompleteCalls ? 1231 : 1237);
      result = prime * result + (this.cdrUserToUserCalls ? 1231 : 1237);
      result = prime * result + ((this.cmAppId == null) ? 0 : this.cmAppId.hashCode());
      result = prime * result + (this.errOnNotifyFailure ? 1231 : 1237);
      result = prime * result + (this.honorPhaseEqualEndpoint ? 1231 : 1237);
      result = prime * result + (this.isMonitoring ? 1231 : 1237);
      result = prime * result + (this.maintenanceMode ? 1231 : 1237);
      result = prime * result + this.monitorProactiveSecs;
      result = prime * result + this.monitorReactiveSecs;
      result = prime * result + this.monitorRetries;
      result = prime * result + this.monitorOkResponses;
      result = prime * result + (this.syslog_server1 == null ? 0 : this.syslog_server1.hashCode());
      result = prime * result + (this.syslog_server2 == null ? 0 : this.syslog_server2.hashCode());
      result = prime * result + ((this.storageClusterId == null) ? 0 : this.storageClusterId.hashCode());
      result = prime * result + (this.cdrPassword == null ? 0 : this.cdrPassword.hashCode());
      result = prime * result + (this.logRotationDays == null ? 0 : this.logRotationDays.hashCode());
      return result;
   }

	/**
	 * Lists most fields, then appends super.toString() inside the same brackets; cdrPassword and
	 * logRotationDays are not printed.
	 */
	@Override
	public String toString() {
		return "AsmInstance [isMonitoring=" + isMonitoring
				+ ", monitorProactiveSecs=" + monitorProactiveSecs
				+ ", monitorReactiveSecs=" + monitorReactiveSecs
				+ ", monitorRetries=" + monitorRetries
				+ ", monitorOkResponses=" + monitorOkResponses
				+ ", cdrEnabled=" + cdrEnabled
				+ ", cdrFileFormat=" + cdrFileFormat
				+ ", cdrUserToUserCalls=" + cdrUserToUserCalls
				+ ", cdrIncompleteCalls=" + cdrIncompleteCalls
				+ ", errOnNotifyFailure=" + errOnNotifyFailure
				+ ", honorPhaseEqualEndpoint=" + honorPhaseEqualEndpoint
				+ ", branchAdaptationId=" + branchAdaptationId + ", cmAppId="
				+ cmAppId + ", maintenanceMode=" + maintenanceMode
				+ ", storageClusterId=" + storageClusterId
				+ ", aadsApplicationSystemId=" + aadsApplicationSystemId
                + ", syslog_server1=" + syslog_server1
                + ", syslog_server2=" + syslog_server2 
                + "," + super.toString()
                + "]";
	}
}
