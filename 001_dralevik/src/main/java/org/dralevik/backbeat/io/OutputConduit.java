package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * <i>OutputConduit</i> sends data to a data sink that knows how to write it
 * to some external resource such as a file or a method.
 */
public interface OutputConduit {

    public Object writeData(Object data) throws BackBeatException;
}
