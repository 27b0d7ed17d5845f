/*
 * Checked base exception that keeps its own cause field, set by the two-argument constructor or by
 * setOriginalException.
 */
package org.dralevik;

public class DralevikException extends Exception {
    static final long serialVersionUID = 200501001L;

    private Throwable originalException = null;

    /**
     * constructor
     */
    public DralevikException(String msg, Throwable orig) {
    super(msg);
    setOriginalException(orig);
    }

    /**
     * constructor
     */
    public DralevikException(String msg) {
        super(msg);
    }

    /**
     * constructor
     */
    public DralevikException() {
        super();
    }


    public void setOriginalException(Throwable orig) {
        originalException = orig;
    }

    public Throwable getOriginalException() {
        return originalException;
    }

    /**
     * Reports originalException as the cause, so it stays null after the one- and no-argument
     * constructors unless set later.
     */
    public Throwable getCause() {
        return originalException;
    }

}
