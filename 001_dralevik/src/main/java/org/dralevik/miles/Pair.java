package org.dralevik.miles;

import java.io.Serializable;

/**
 * A left-hand-side/right-hand-side tuple; DNNode is one.
 *
 * @param <Left> The class of the left-hand-side.
 * @param <Right> The class of the right-hand-side.
 */
public class Pair<Left, Right> implements Serializable
{
    /**
     * Public and mutable, with no equals or hashCode, so Pairs with equal sides are not equal.
     */
    public Left LHS = null;
    public Right RHS = null;

    public Pair() {}

    public Pair(Left inLHS, Right inRHS)
    {
        LHS = inLHS;
        RHS = inRHS;
    }
}
