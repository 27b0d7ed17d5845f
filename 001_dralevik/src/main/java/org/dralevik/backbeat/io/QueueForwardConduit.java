/*
 * Forwards nothing: forwardData ignores its argument and always answers null.
 */
package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

public class QueueForwardConduit implements ForwardConduit {

	public Object forwardData(Object data) throws BackBeatException {
		return null;
	}

}
