package org.dralevik.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/** The local home of the deployer's entity bean over Reading. */
public interface ReadingHome extends EJBLocalHome
{
    ReadingLocal findByPrimaryKey(Long id) throws FinderException;

    /**
     * Throws ObjectNotFoundException when no reading has the code; when several do, one of them is
     * returned.
     */
    ReadingLocal findByCode(String code) throws FinderException;
}
