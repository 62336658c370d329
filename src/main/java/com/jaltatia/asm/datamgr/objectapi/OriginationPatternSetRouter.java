package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

/*****
 *  Routes dialed digits to an origination digit pattern row using a digit tree.
 *
 *  Entries in the tree are identified by their pattern/min/max combination,
 *  so an updated entry has to be deleted and inserted again.
 */

public class OriginationPatternSetRouter extends DigitTree<OriginationDigitPatternRow> implements Serializable{

    private static final long serialVersionUID = -389931225902680870L;
    private static final Logger log = AsmLogger.getLogger(OriginationPatternSetRouter.class);

    /**
     * The matcher carries the row, so the entry can later be found by that row.
     */
    public void insert(DigitPattern digitPattern, OriginationDigitPatternRow row) {
        insert(digitPattern.getDigits(), digitPattern.getMin(), digitPattern.getMax(), row, new OriginationPatternSetRouterMatcher(row));
    }

    /**
     * Needs the same pattern/min/max used at insert time. The node code throws
     * UnsupportedOperationException when no such entry exists.
     */
    public void delete(DigitPattern digitPattern, OriginationDigitPatternRow row) {
        delete(digitPattern.getDigits(), digitPattern.getMin(), digitPattern.getMax(), new OriginationPatternSetRouterMatcher(row));
    }

    public OriginationDigitPatternRow findBestMatch(final String digits) {
        return super.findBestMatch(digits, new OriginationPatternSetRouterMatcher(null));
    }

    /*** return the id of the best matching row for the given digits, or null */
    public Long getRoute(final String digits) {
        OriginationDigitPatternRow row = findBestMatch(digits);
        if (log.isFineEnabled())
            log.fine("getRoute(\"" + digits + "\") found " + row);
        // Null when no pattern matches the digits.
        return (row == null) ? null : Long.valueOf(row.getId());
    }

    public TreeSet<OriginationDigitPatternRow> getAllMatches(final String digits,
            TreeSet<OriginationDigitPatternRow> set) {
        super.getAllMatches(digits, new OriginationPatternSetRouterMatcher(null), set);
        // Fills the caller's set and returns that same instance.
        return set;
    }

    public String toString() {
        return dumpTree();
    }

    public static void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }

}
