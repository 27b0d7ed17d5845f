package org.dralevik.ejb;

import java.util.List;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;

/** The deployer's bean-managed entity bean over the Reading rows. */
public class ReadingEntityBean implements EntityBean
{
    private EntityContext context;
    private Reading reading;

    /**
     * Looks the EntityManager up on every call. A naming failure becomes an unchecked
     * IllegalStateException, so finders and ejbLoad need not declare it.
     */
    private static EntityManager em()
    {
        try {
            return (EntityManager)new InitialContext().lookup("java:comp/env/persistence/entity-manager");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Long ejbFindByPrimaryKey(Long id) throws FinderException
    {
        // A bean-managed finder answers with the primary key; the container turns it into the
        // local object.
        if (em().find(Reading.class, id) == null) throw new ObjectNotFoundException("no reading " + id);
        return id;
    }

    public Long ejbFindByCode(String code) throws FinderException
    {
        List<Reading> found = em().createQuery("SELECT r FROM Reading r WHERE r.code = :code", Reading.class)
            .setParameter("code", code).getResultList();
        if (found.isEmpty()) throw new ObjectNotFoundException("no reading " + code);
        // Several rows may share a code. Only the first key is returned, and with no ORDER BY
        // which row comes first is not fixed.
        return found.get(0).getId();
    }

    /**
     * reading is null until ejbLoad runs, and stays null if no row has the key; these getters then
     * throw.
     */
    public String getCode() { return reading.getCode(); }

    public int getValue() { return reading.getValue(); }

    public void ejbLoad() { reading = em().find(Reading.class, context.getPrimaryKey()); }

    /**
     * Nothing to write back: the bean offers no setters.
     */
    public void ejbStore() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() {}
    public void setEntityContext(EntityContext context) { this.context = context; }
    public void unsetEntityContext() { context = null; }
}
