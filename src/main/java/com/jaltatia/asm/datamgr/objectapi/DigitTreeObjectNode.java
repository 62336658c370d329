/*
 * Holds one stored object in a digit tree with an inclusive digit-count range, and chains to an
 * optional subtree that may be another object node or a digit node. Lookups (findBestMatch,
 * getAllMatches) visit the subtree first and then test this node: the dialed string's length must
 * lie within min..max and the matcher must accept the object. New entries go either to the subtree
 * (insert) or, through insertedInSubtree, into a fresh object node placed between this node and
 * its old subtree. Delete and update find a node by depth equal to the digit count, an exact
 * min/max and the matcher, and the tree operations are synchronized on the node they run in.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A node in the digit tree that has an object associated with it. The object
 * matches when min &lt;= actual length &lt;= max and is used unless the matcher
 * picks a better match from the subtree.
 *
 * Objects are identified by the digit pattern together with their min/max
 * fields, so delete and update must give the same pattern/min/max.
 */
public class DigitTreeObjectNode<E> implements DigitTreeNode<E>, Serializable {

    private static final Logger  log               =
                                                           AsmLogger
                                                                   .getLogger(DigitTreeObjectNode.class);

    private static final long    serialVersionUID = -7329525264108588684L;

    /**
     * Inclusive lower bound on the dialed string length; e.g. with min 3 and max 5, "1234" (length
     * 4) matches and "12" (length 2) does not.
     */
    private final short          min;

    private final short          max;

    /**
     * Next node in the chain, or null; every operation here hands it the same depth it received
     * rather than a deeper one.
     */
    private DigitTreeNode<E>     subtree;

    /**
     * Mutable payload: update replaces it in place while min and max stay fixed, so the node keeps
     * the identity that delete and update look for.
     */
    private E                    object;

    public DigitTreeObjectNode(DigitTree<E> tree, DigitTreeNode<E> subtree,
            final short min, final short max, final E object) {
        this.min = min;
        this.max = max;
        this.object = object;
        this.subtree = subtree;
    }

    public short getMinimumDigits() {
        return min;
    }

    public short getMaximumDigits() {
        return max;
    }

    public E getObject() {
        return object;
    }

    public synchronized DigitTreeObjectNodeMatch<E> findBestMatch(
            DigitTree<E> tree, int depth, final String digits,
            final DigitTreeNodeMatcher<E> matcher) {
        // The subtree's best match is worked out before this node is tested, so pickBetterMatch
        // can weigh both candidates; if this node fails the test, the subtree's result (which may
        // be null) is returned unchanged.
        DigitTreeObjectNodeMatch<E> subMatch = null;
        if (subtree != null)
            subMatch = subtree.findBestMatch(tree, depth, digits, matcher);
        int length = digits.length();
        // Both range bounds are inclusive: with min 4 and max 4, only strings of exactly four
        // digits reach the matcher.
        if ((length >= min) && (length <= max) && matcher.matches(object)) {
            final DigitTreeObjectNodeMatch<E> thisMatch = new DigitTreeObjectNodeMatch<E>(
                    this, depth);
            return matcher.pickBetterMatch(thisMatch, subMatch);
        } else {
            return subMatch;
        }
    }

    public synchronized void getAllMatches(DigitTree<E> tree, int depth,
            final String digits, final DigitTreeNodeMatcher<E> matcher,
            TreeSet<E> set) {
        // Subtree matches are added before this node's object, but the TreeSet orders and drops
        // duplicates by its own comparison, so the order of adding does not shape the result.
        if (subtree != null)
            subtree.getAllMatches(tree, depth, digits, matcher, set);

        int length = digits.length();
        if ((length >= min) && (length <= max) && matcher.matches(object)) {
            set.add(object);
        }
    }

    public synchronized void insert(DigitTree<E> tree, int depth,
            final String digits, final short insertMin, final short insertMax,
            final E insertObject, final DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled())
            log.finest("insert(" + digits + "/" + min + "/" + max
                    + ") inserting " + object + " at depth " + depth);

        // A missing subtree is first created as a digit node, so insert never stores the object in
        // this node itself; the new entry always goes into the subtree.
        if (subtree == null)
            subtree = new DigitTreeDigitNode<E>(tree);
        subtree.insert(tree, depth, digits, insertMin, insertMax, insertObject,
                matcher);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized boolean insertedInSubtree(DigitTree<E> tree, int depth,
            final String digits, final short insertMin, final short insertMax,
            final E insertObject, final DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled())
            log.finest("insertedInSubtree(" + digits + "/" + min + "/" + max
                    + ") inserting " + object + " at depth " + depth);

        // The matcher can veto the insert; a refusal is thrown as UnsupportedOperationException
        // rather than returned as false, so every path that does not throw returns true.
        if (!matcher.allowInsertion(this, digits, insertMin, insertMax,
                insertObject)) {
            log.error("Insertion denied for " + digits + "/" + insertMin + "/"
                    + insertMax + " " + object + " at depth " + depth);
            throw new UnsupportedOperationException("Insertion denied");
        }

        // If the subtree takes the object, nothing changes here; otherwise (no subtree, or it
        // returned false) a new object node is created that keeps the old subtree below it, so the
        // entry sits directly under this node.
        if ((subtree != null)
                && subtree.insertedInSubtree(tree, depth, digits, insertMin,
                        insertMax, insertObject, matcher)) {
            // inserted further down, our subtree reference stays the same
        } else
            subtree = new DigitTreeObjectNode(tree, subtree, insertMin,
                    insertMax, insertObject);
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
            final String digits, final short deleteMin, final short deleteMax,
            final DigitTreeNodeMatcher<E> matcher) {
        // This node is the target when the depth equals the digit count and min, max and the
        // matcher all agree; returning the subtree lets the caller store it in place of this node,
        // which drops this node from the chain.
        if ((digits.length() == depth) && (min == deleteMin)
                && (max == deleteMax) && matcher.matches(object)) {
            return subtree; // deleting me. Poof
        }

        // Reaching the end of the chain without a hit means no entry with this pattern/min/max
        // exists below this point.
        if (subtree == null) {
            log.error("Delete null subnode digits=" + digits + " min/max="
                    + min + "/" + max + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }

        // The subtree may hand back a different node (its own subtree when it is the one removed),
        // so the reference is reassigned before this node is returned unchanged.
        subtree = subtree.delete(tree, depth, digits, deleteMin, deleteMax,
                matcher);
        return this;
    }

    @SuppressWarnings("unchecked")
    public synchronized void update(DigitTree<E> tree, int depth,
            final String digits, final short updateMin, final short updateMax,
            final E updateObject, final DigitTreeNodeMatcher<E> matcher) {
        // Uses the same identity test as delete; only the object is swapped, so the node's place
        // in the tree and its range are untouched.
        if ((digits.length() == depth) && (min == updateMin)
                && (max == updateMax) && matcher.matches(object)) {
            object = updateObject;
            return; // update me, that's all we do here
        }

        if (subtree == null) {
            log.error("Null route subtree digits=" + digits + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }

        subtree.update(tree, depth, digits, updateMin, updateMax, updateObject,
                matcher);
    }

    /**
     * Writes one line for this node, then appends the subtree's dump under the same currentDigits,
     * because chained nodes are printed with the same pattern.
     */
    public synchronized StringBuffer dumpNode(DigitTree<E> tree,
            String currentDigits) {
        StringBuffer buf = new StringBuffer(32);

        buf.append("DT: pattern:");
        buf.append(currentDigits);
        buf.append(" min/max=");
        buf.append(min);
        buf.append("/");
        buf.append(max);
        buf.append(" ");
        buf.append(object.toString());
        buf.append("\n");

        if (subtree != null)
            buf.append(subtree.dumpNode(tree, currentDigits));
        return buf;
    }

    public String toString() {
        return "DigitTreeObjectNode[min=" + min + " max=" + max + " object="
                + object + "]";
    }

    /**
     * Sets the logger shared by every node of this class to INFO.
     */
    public static void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }

}
