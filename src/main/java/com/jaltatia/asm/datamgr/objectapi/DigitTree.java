package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A tree that maps digit patterns to objects. Each level consumes one dialed digit, so a pattern
 * matches dialed digits it prefixes; each object also carries the inclusive min..max count of
 * dialed digits it holds for. The matcher picks among the matches.
 *
 * The root is a slot like a digit node's child slot: objects of the empty pattern are chained
 * ahead of the depth-0 digit node.
 */
public class DigitTree<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private DigitTreeNode<E> root;

    public synchronized void insert(final String digits, final short min,
            final short max, final E object, final DigitTreeNodeMatcher<E> matcher) {
        if (digits.length() == 0) {
            if ((root == null) || !root.insertedInSubtree(this, 0, digits, min, max, object, matcher))
                root = new DigitTreeObjectNode<E>(this, root, min, max, object);
        } else {
            if (root == null)
                root = new DigitTreeDigitNode<E>(this);
            root.insert(this, 0, digits, min, max, object, matcher);
        }
    }

    /** Throws UnsupportedOperationException when no entry has this pattern/min/max. */
    public synchronized void delete(final String digits, final short min,
            final short max, final DigitTreeNodeMatcher<E> matcher) {
        if (root == null)
            throw new UnsupportedOperationException("Pattern/min/max not found");
        root = root.delete(this, 0, digits, min, max, matcher);
    }

    /** The object the matcher picks for these dialed digits, or null. */
    public synchronized E findBestMatch(final String digits,
            final DigitTreeNodeMatcher<E> matcher) {
        DigitTreeObjectNodeMatch<E> match = (root == null) ? null
                : root.findBestMatch(this, 0, digits, matcher);
        return (match == null) ? null : match.getNode().getObject();
    }

    /** Adds every object matching these dialed digits to set. */
    public synchronized void getAllMatches(final String digits,
            final DigitTreeNodeMatcher<E> matcher, TreeSet<E> set) {
        if (root != null)
            root.getAllMatches(this, 0, digits, matcher, set);
    }

    /** One line per object: its pattern, min/max and object. */
    public synchronized String dumpTree() {
        return (root == null) ? "" : root.dumpNode(this, "").toString();
    }
}
