package org.dralevik.ejb;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;

/** An EJB 3 bean that persists the rows it is given. */
public class SeederBean implements Seeding
{
    public void seed(Reading... readings)
    {
        try {
            EntityManager em = (EntityManager)new InitialContext().lookup("java:comp/env/persistence/entity-manager");
            // Persisted in argument order. Persistence errors are not caught and reach the caller;
            // an empty call persists nothing.
            for (Reading reading : readings) em.persist(reading);
        } catch (javax.naming.NamingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
