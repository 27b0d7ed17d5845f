/*
 * Passes an optional message and cause on to BackBeatException; ObjectUnwrapperRetriever throws it
 * when a wrapper cannot be unwrapped.
 */
package org.dralevik.chambers;

import org.dralevik.backbeat.BackBeatException;

public class RetrieverException extends BackBeatException
{
  public RetrieverException()
    {
    }

  public RetrieverException (String inMsg)
    {
      super(inMsg);
    }

  public RetrieverException (String inMsg, Throwable inOriginal)
    {
      super(inMsg, inOriginal);
    }
}
