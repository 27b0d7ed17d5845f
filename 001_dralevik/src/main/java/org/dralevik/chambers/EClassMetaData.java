package org.dralevik.chambers;

import org.dralevik.monk.ClassMetaData;

/**
 * The blueprint for a POJO.
 */
@SuppressWarnings("unchecked")
public class EClassMetaData extends ClassMetaData {

    static final long serialVersionUID = 200501001L;
    
    /**
     * @return the EBuilder
     */
    public EBuilder getEBuilder() {
        // Throws ClassCastException if the parser attached a builder that is not an EBuilder.
        EBuilder answer = (EBuilder)super.getBuilder();
        return answer;
    }
    
}
