package org.dralevik.ejb;

/** The business interface of the tests' EJB 3 bean. */
public interface Recording
{
    /**
     * The answer is "recorded " followed by the text.
     */
    String record(String text);

    String ping();
}
