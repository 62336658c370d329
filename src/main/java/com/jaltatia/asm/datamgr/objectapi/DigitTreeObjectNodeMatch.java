/*
 * Pairs the object node that matched with the depth where it was found; findBestMatch builds these
 * for the matcher's pickBetterMatch to compare.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class DigitTreeObjectNodeMatch<E> {

    private final int                  depth;    // depth of the matched node in the tree

    private final DigitTreeObjectNode<E> node;

    public DigitTreeObjectNodeMatch(DigitTreeObjectNode<E> node, int depth) {
        this.depth = depth;
        this.node = node;
    }

    public int getDepth() {
        return depth;
    }

    public DigitTreeObjectNode<E> getNode() {
        return node;
    }

}
