/*
 * Contract for fetching data for a caller-supplied context object.
 */
package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;

public interface DataPortal {

  public Object getData(Object context) throws BackBeatException;

}
