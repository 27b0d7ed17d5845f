package org.dralevik.miles;

import java.io.Serializable;

/**
 * Operates on a Range when Range.prune() is called, returning the pruned Range.
 * Range creates one by class name (setRangeSurgeonName) and keeps it with itself.
 */
public interface RangeSurgeon extends Serializable
{
    /**
     * Implementations are Serializable, since the Range keeps its surgeon with itself.
     */
    Range operateOn(Range patient) throws AggregationException;
}
