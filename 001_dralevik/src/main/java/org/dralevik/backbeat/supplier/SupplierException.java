package org.dralevik.backbeat.supplier;

import org.dralevik.backbeat.BackBeatException;

/**
* This is the Exception thrown by Supplier classes
*/
public class SupplierException extends BackBeatException{
   /**
    * Changing this value makes previously serialized SupplierException instances incompatible.
    */
   static final long serialVersionUID = 200501001L;

  /**
   * Normal constructor
   *
   * @param inMsg String the message
   * @param inOriginal Exception the original exception
   */
  public SupplierException(String inMsg, Exception inOriginal) {
    // Keeps the original exception as the cause, so its stack trace is kept with this one.
    super(inMsg, inOriginal);

  }

  /**
   * null constructor
   */
  public SupplierException() {
    super();
  }

  /**
   * standard constructor
   *
   * @param inMsg String information for support about what happened
   */
  public SupplierException(String inMsg) {
    super(inMsg);
  }
}
