package com.jaltatia.asm.datamgr.objectapi;

/**
 * Matches the given row (a null row matches any), prefers the match found deeper, that is the
 * longer pattern, and refuses a second entry with the same pattern, min and max, which would
 * leave delete ambiguous.
 */
public class OriginationPatternSetRouterMatcher implements DigitTreeNodeMatcher<OriginationDigitPatternRow> {

    private final OriginationDigitPatternRow row;

    public OriginationPatternSetRouterMatcher(OriginationDigitPatternRow row) {
        this.row = row;
    }

    public boolean matches(OriginationDigitPatternRow object) {
        return (row == null) || row.equals(object);
    }

    public DigitTreeObjectNodeMatch<OriginationDigitPatternRow> pickBetterMatch(
            DigitTreeObjectNodeMatch<OriginationDigitPatternRow> thisMatch,
            DigitTreeObjectNodeMatch<OriginationDigitPatternRow> subMatch) {
        if (thisMatch == null)
            return subMatch;
        if ((subMatch != null) && (subMatch.getDepth() > thisMatch.getDepth()))
            return subMatch;
        return thisMatch;
    }

    public boolean allowInsertion(DigitTreeObjectNode<OriginationDigitPatternRow> node,
            String digits, short min, short max, OriginationDigitPatternRow object) {
        return (node.getMinimumDigits() != min) || (node.getMaximumDigits() != max);
    }
}
