package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * an <i>InputConduit</i> represents the processes that are used to gather data
 * for a BackBeat transaction.
 */
public interface InputConduit {

    /**
     * obtain the data described by the <i>data</i> object, which may be a
     * name of a file or any other object that allows the implementing class
     * to look the data up.
     *
     * @throws BackBeatException if the data cannot be obtained
     */
    public Object getData(Object data) throws BackBeatException;
}
