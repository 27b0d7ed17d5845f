package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * a <i>ForwardConduit</i> passes a data object on to another destination and
 * returns that destination's result.
 */
public interface ForwardConduit {

    /**
     * Returns whatever the destination returns, which may be null.
     */
    public Object forwardData(Object data) throws BackBeatException;
}
