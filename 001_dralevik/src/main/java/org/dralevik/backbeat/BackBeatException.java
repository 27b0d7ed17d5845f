package org.dralevik.backbeat;

import org.dralevik.DralevikException;

/**
 * Shares the cause field of DralevikException; adds no state of its own.
 */
public class BackBeatException extends DralevikException  {
    static final long serialVersionUID = 200501001L;

    /**
     * constructor
     */
    public BackBeatException(String inMsg, Throwable inOriginal) {
	 // The cause is passed up and stored in the parent's field, so getOriginalException and
	 // getCause both return it.
	 super(inMsg, inOriginal);
    }


    /**
     * constructor
     */
    public BackBeatException() {
        super();
    }

    /**
     * constructor
     */
    public BackBeatException(String inMsg) {
	 super(inMsg);
    }

}
