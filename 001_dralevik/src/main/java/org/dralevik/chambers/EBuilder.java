package org.dralevik.chambers;

import org.dralevik.monk.Builder;

/**
 * A Builder that builds POJO objects. <br/>
 * This Ebuilder has an added attribute for remote builder cases: the JNDI
 * name to obtain the factory
 */
@SuppressWarnings("unchecked")
public class EBuilder extends Builder {
    /**
     * When non-null, EBlueprints resolves the factory through a JNDI lookup instead of loading the
     * class by name.
     */
    private String jndiName=null;

    /**
     * @return the name of the object in the JNDI naming service
     * that retrieves the object to be used as the factory for 
     * the POJO.
     */
    public String getJndiName() {
        return this.jndiName;
    }

    /**
     * @param aJndiName - the name of the object in the JNDI naming service
     * that retrieves the object to be used as the factory for the 
     * POJO.
     */
    public void setJndiName(String aJndiName) {
        jndiName = aJndiName;
    }

}
