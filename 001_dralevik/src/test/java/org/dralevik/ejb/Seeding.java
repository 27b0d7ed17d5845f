package org.dralevik.ejb;

/** Puts the test's rows in the database. */
public interface Seeding
{
    /**
     * Varargs: a call with no rows is allowed and seeds nothing.
     */
    void seed(Reading... readings);
}
