/*
 * One level of a DigitTree: each dialed digit maps to a child slot. A search reads the digit at
 * index depth and passes the call down one level. Insert builds digit nodes down to the pattern's
 * last digit and puts or chains object nodes there. Delete returns each node's replacement upward,
 * so slots and nodes left empty are pruned bottom-up. Every method but insertedInSubtree is
 * synchronized on the node, and DigitTree also locks the whole tree for each call.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A node that consumes one dialed digit: the digit at index depth picks the child. A child slot
 * holds the object nodes of the pattern ending with that digit, chained ahead of the deeper digit
 * node, or that digit node alone. A digit node never takes an object at its own depth.
 */
public class DigitTreeDigitNode<E> implements DigitTreeNode<E>, Serializable {

    private static final Logger log = AsmLogger.getLogger(DigitTreeDigitNode.class);

    private static final long serialVersionUID = 1L;

    private final TreeMap<Character, DigitTreeNode<E>> children = new TreeMap<Character, DigitTreeNode<E>>();

    public DigitTreeDigitNode(DigitTree<E> tree) {
    }

    /**
     * Returns null once the dialed string has no digit at index depth, so a search stops here with
     * no match; for example, digits "12" at depth 2 give null.
     */
    private DigitTreeNode<E> child(int depth, String digits) {
        return (digits.length() > depth) ? children.get(digits.charAt(depth)) : null;
    }

    public synchronized DigitTreeObjectNodeMatch<E> findBestMatch(
            DigitTree<E> tree, int depth, final String digits,
            final DigitTreeNodeMatcher<E> matcher) {
        DigitTreeNode<E> child = child(depth, digits);
        // A digit node holds no object of its own, so the child's match is returned unchanged; the
        // matches for shorter patterns are picked by the object nodes above this one.
        return (child == null) ? null : child.findBestMatch(tree, depth + 1, digits, matcher);
    }

    public synchronized void getAllMatches(DigitTree<E> tree, int depth,
            final String digits, final DigitTreeNodeMatcher<E> matcher,
            TreeSet<E> set) {
        DigitTreeNode<E> child = child(depth, digits);
        if (child != null)
            child.getAllMatches(tree, depth + 1, digits, matcher, set);
    }

    public synchronized void insert(DigitTree<E> tree, int depth,
            final String digits, final short insertMin, final short insertMax,
            final E insertObject, final DigitTreeNodeMatcher<E> matcher) {
        final String fcn_name = "insert";
        if (log.isFinestEnabled())
            log.finest(fcn_name + "(" + digits + "/" + insertMin + "/" + insertMax
                    + ") " + insertObject + " at depth " + depth);

        // The caller must pass a pattern longer than depth, or charAt throws; DigitTree routes the
        // empty pattern to the root slot instead of here.
        Character digit = digits.charAt(depth);
        DigitTreeNode<E> child = children.get(digit);
        if (digits.length() == depth + 1) {
            // the pattern ends with this digit: the object joins the chain in the digit's slot
            if ((child == null) || !child.insertedInSubtree(tree, depth + 1, digits,
                    insertMin, insertMax, insertObject, matcher))
                children.put(digit, new DigitTreeObjectNode<E>(tree, child, insertMin,
                        insertMax, insertObject));
        } else {
            // Only a missing slot gets a new digit node. An existing slot, digit node or object
            // chain, is handed the insert as it is; for example, "123" into an empty tree makes
            // slots '1' and '2' and then an object node in slot '3'.
            if (child == null) {
                child = new DigitTreeDigitNode<E>(tree);
                children.put(digit, child);
            }
            child.insert(tree, depth + 1, digits, insertMin, insertMax, insertObject, matcher);
        }
    }

    public boolean insertedInSubtree(DigitTree<E> tree, int depth,
            final String digits, final short insertMin, final short insertMax,
            final E insertObject, final DigitTreeNodeMatcher<E> matcher) {
        // Always false, since a digit node never holds an object for a pattern ending at its
        // depth; the caller then links a new object node ahead of it.
        return false;
    }

    public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
            final String digits, final short deleteMin, final short deleteMax,
            final DigitTreeNodeMatcher<E> matcher) {
        final String fcn_name = "delete";
        DigitTreeNode<E> child = child(depth, digits);
        // This also covers a pattern too short to reach this depth, such as the empty pattern
        // against a digit root; both cases throw.
        if (child == null) {
            log.error(fcn_name + ": not found digits=" + digits + " min/max="
                    + deleteMin + "/" + deleteMax + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        child = child.delete(tree, depth + 1, digits, deleteMin, deleteMax, matcher);
        // A null replacement drops the slot, and an empty map makes this node return null so that
        // its parent prunes it too; deleting the only pattern "12" leaves the root null.
        if (child == null)
            children.remove(digits.charAt(depth));
        else
            children.put(digits.charAt(depth), child);
        return children.isEmpty() ? null : this;
    }

    public synchronized void update(DigitTree<E> tree, int depth,
            final String digits, final short updateMin, final short updateMax,
            final E updateObject, final DigitTreeNodeMatcher<E> matcher) {
        final String fcn_name = "update";
        // Update follows the same path as delete but never changes the structure; a missing slot
        // throws.
        DigitTreeNode<E> child = child(depth, digits);
        if (child == null) {
            log.error(fcn_name + ": not found digits=" + digits + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        child.update(tree, depth + 1, digits, updateMin, updateMax, updateObject, matcher);
    }

    public synchronized StringBuffer dumpNode(DigitTree<E> tree,
            String currentDigits) {
        StringBuffer buf = new StringBuffer(32);
        // TreeMap gives the digits in ascending order, so the lines come out sorted by pattern,
        // and currentDigits gains one digit per level.
        for (Map.Entry<Character, DigitTreeNode<E>> e : children.entrySet())
            buf.append(e.getValue().dumpNode(tree, currentDigits + e.getKey()));
        return buf;
    }
}
