package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;

/**
 * Marks failures raised by a portal; the cause stays in the shared field from DralevikException.
 */
public class DataPortalException extends BackBeatException {

  /**
   * constructor
   */
  public DataPortalException(String inMsg, Throwable inOriginal) {
	 super(inMsg, inOriginal);
  }


  /**
   * constructor
   */
  public DataPortalException() {
	super();
  }

  /**
   * constructor
   */
  public DataPortalException(String inMsg) {
	 super(inMsg);
  }

}
