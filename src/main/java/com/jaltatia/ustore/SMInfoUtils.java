/*
 * Finds the lowest software version among the non-branch instances that AsmInstanceDAO returns,
 * using SMInfo records read through SMSMInfoDM. The constructor must run first, because it fills
 * the two static data-manager fields that getMinSMVersion reads. getMinSMVersion loads every
 * SMInfo into a list, then walks the instances, matching each to its record through getSMInfo. It
 * keeps a running minimum in a VersionHelper, and a missing record or version forces the result
 * down to MIN_VERSION.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.SMSMInfoDM;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SMInfoUtils {
    
    /**
     * These are static, so each new instance overwrites the references that all instances read.
     */
    private static DMFactory dmFactory = null;
    private static SMSMInfoDM smInfoDM = null;

    private static final Logger log = AsmLogger.getLogger(SMInfoUtils.class);
    
    /**
     * Not final, so getMinSMVersion copies it rather than sharing it; later changes to minVersion
     * then leave this floor untouched.
     */
    protected static VersionHelper MIN_VERSION = new VersionHelper(0,0,0);
    
    public SMInfoUtils()  {
        dmFactory = DMFactory.getInstance();
        smInfoDM = (SMSMInfoDM) dmFactory.getDataMgr(SMSMInfoDM.class);
    }
    
    public VersionHelper getMinSMVersion() {
        final boolean isFiner =  log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        final String fcn_name = "getMinSMVersion";
        if (isFiner) log.finer(fcn_name + ": enter");
        VersionHelper minVersion = null;
        List<SMInfo> smInfos = new ArrayList<SMInfo>();
        try {
            smInfoDM.getAllSMInfo(smInfos);
        } catch (DMException e) {
            log.error(fcn_name + ": getAllSMInfo threw DMException", e);
            // Null means the versions could not be read. Null is also returned when no non-branch
            // instance exists, since minVersion is then never set.
            return null;
        }
        VersionHelper smVersion = new VersionHelper();
        AsmInstanceDAO aiDao = (AsmInstanceDAO)dmFactory.getDataMgr(AsmInstanceDAO.class);
        Map<Long, Instance> smInstances = aiDao.getAllAsmInstances();
        for (Instance inst : smInstances.values()) {
            long instId = inst.getId();
            if (inst.isBranch()) {
                if(isFinest) log.finest(fcn_name + ": skipping a BSM: " + instanceString(inst));
                continue; // BSM
            }
            if(isFinest) log.finest(fcn_name + ": checking asmInstId=" + instId);
            SMInfo smInfo = getSMInfo(smInfos, instId);
            // One instance without a known version makes the result 0.0.0 and ends the scan,
            // whatever versions were already seen.
            if (smInfo == null || smInfo.getSwVersion() == null) {
                // Quit now
                if(isFinest) log.finest(fcn_name + ": asmInstId " + instId + " not found in smInfos");
                if (minVersion == null) {
                    minVersion = new VersionHelper(MIN_VERSION);
                } else {
                    minVersion.setVersion(MIN_VERSION);
                }
                break;
            }
            smVersion.setVersion(smInfo.getSwVersion());
            if (minVersion == null) {
                if(isFinest) log.finest(fcn_name + ": instId=" + instId + 
                        ", minVersion is null, setting to " + smVersion);
                // Copied, not assigned: smVersion is reused on the next pass and would otherwise
                // carry the minimum along with it.
                minVersion = new VersionHelper(smVersion);
            } else {
                // Only a strictly lower version replaces the minimum. For example, with 7.1.2
                // held, 7.0 compares -1 on minor and becomes the minimum, while 7.1 compares 0
                // because a missing revision is ignored, so 7.1.2 stays.
                if (smVersion.compareTo(minVersion) < 0) {
                    if(isFinest) log.finest(fcn_name + ": instId=" + instId + 
                            ", smVersion=" + smVersion + " is < minVersion= " + minVersion);
                    minVersion.setVersion(smVersion);
                } else {
                    if(isFinest) log.finest(fcn_name + ": instId=" + instId + 
                            ", minVersion=" + minVersion + " is <= smVersion=" + smVersion);
                }
            }
            
        }
        if(isFiner) log.finer(fcn_name + ": leave, minVersion=" + minVersion);
        return minVersion;
    }

    /**
     * Linear scan that returns the first record whose instance id matches, or null.
     */
    private SMInfo getSMInfo(List<SMInfo> smInfos, long instId) {
        SMInfo smInfo;
        for (Iterator<SMInfo> iter = smInfos.iterator(); iter.hasNext();) {
            smInfo = iter.next();
            if (smInfo.getAsmInstId() == instId) {
                return smInfo;
            }
        }
        return null;
    }

    /**
     * Builds a compact id and host label, used only in finest-level logging.
     */
    private  static String instanceString(Instance inst) {
        StringBuilder sb = new StringBuilder();
        sb.append("[id=");
        sb.append(inst.getId());
        sb.append(", host=");
        sb.append(inst.getManagementAccessPointHostName());
        sb.append(']');
        return sb.toString();
    }
}
