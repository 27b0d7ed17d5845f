package org.dralevik.chambers;

import org.dralevik.DralevikException;

/**
 * EntityException signals a failure while handling Chambers entities.
 */
public class EntityException extends DralevikException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when this class is
	 * recompiled.
	 */
	static final long serialVersionUID = 200501001L;

	public EntityException(String inMsg, Exception orig) {
		super(inMsg, orig);
	}

	public EntityException(String inMsg) {
		super (inMsg);
	}

	public EntityException() {
	}
}
