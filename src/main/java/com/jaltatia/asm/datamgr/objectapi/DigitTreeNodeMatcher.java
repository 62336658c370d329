package com.jaltatia.asm.datamgr.objectapi;

/**
 * Decides which objects of a DigitTree take part in a search, which of two matches wins, and
 * whether an object may join the objects already held for the same pattern.
 */
public interface DigitTreeNodeMatcher<E> {

    boolean matches(E object);

    /** thisMatch is the nearer node (either may be null); subMatch was found below it. */
    DigitTreeObjectNodeMatch<E> pickBetterMatch(
            DigitTreeObjectNodeMatch<E> thisMatch,
            DigitTreeObjectNodeMatch<E> subMatch);

    /** node is an object node held for the same pattern as the object to insert. */
    boolean allowInsertion(DigitTreeObjectNode<E> node, String digits,
            short min, short max, E object);
}
