/*
 * Portal whose getData returns null for every context, null included, and never throws.
 */
package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.io.OutputConduit;

public class PassiveDataPortal implements DataPortal {

  protected OutputConduit output;


  /**
   * constructor
   */
  public PassiveDataPortal() {
	super();
  }

  public Object getData(Object context) throws BackBeatException {
		return null;
  }
}
