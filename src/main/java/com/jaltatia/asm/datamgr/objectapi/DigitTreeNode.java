package com.jaltatia.asm.datamgr.objectapi;

import java.util.TreeSet;

/**
 * A node of a DigitTree. depth is the count of dialed digits consumed above the node; digits is
 * the whole pattern (insert, delete, update) or the whole dialed string (matching).
 */
public interface DigitTreeNode<E> {

    DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth,
            String digits, DigitTreeNodeMatcher<E> matcher);

    void getAllMatches(DigitTree<E> tree, int depth, String digits,
            DigitTreeNodeMatcher<E> matcher, TreeSet<E> set);

    /** Inserts an object whose pattern is longer than depth. */
    void insert(DigitTree<E> tree, int depth, String digits, short min,
            short max, E object, DigitTreeNodeMatcher<E> matcher);

    /**
     * Inserts an object whose pattern ends at depth into this chain; false when this node can't
     * take it, so the caller links a new object node ahead of it.
     */
    boolean insertedInSubtree(DigitTree<E> tree, int depth, String digits,
            short min, short max, E object, DigitTreeNodeMatcher<E> matcher);

    /** Returns the node the parent links to in place of this one (null when nothing is left). */
    DigitTreeNode<E> delete(DigitTree<E> tree, int depth, String digits,
            short min, short max, DigitTreeNodeMatcher<E> matcher);

    void update(DigitTree<E> tree, int depth, String digits, short min,
            short max, E object, DigitTreeNodeMatcher<E> matcher);

    StringBuffer dumpNode(DigitTree<E> tree, String currentDigits);
}
