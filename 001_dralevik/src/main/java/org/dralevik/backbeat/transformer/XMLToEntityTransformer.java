/*
 * Builds, at construction, a remote entity factory from two JNDI entries: the blueprints file name
 * and the factory's home reference. transform then hands XML text to that factory and returns the
 * resulting entity. The input is a String, or an InputStream read fully into a String. The entity
 * is returned only if it is Serializable. Every failure is logged at SEVERE and rethrown as a
 * TransformerException that wraps the cause, so the constructor must succeed before transform is
 * usable.
 */
package org.dralevik.backbeat.transformer;

import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.dralevik.chambers.EntityException;
import org.dralevik.chambers.EntityFactory;
import org.dralevik.chambers.EntityFactoryHome;

/**
 * A Transformer that can translate XML into a domain object / EJB entity.
 *
 * This class will do fine in a single-threaded environment but not a multi-threaded
 * one, due to the existence of internal state (a reference to an 
 * org.dralevik.chambers.EntityFactory) that is set in the constructor.
 * 
 */
public class XMLToEntityTransformer 
    implements Transformer
{
    /**
     * One logger name shared with the package's other transformers.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
    private static final String ENTITY_FACTORY_REF_NAME = "java:comp/env/ejb/entity-factory-ref";
    /**
     * The String held under this environment entry is passed unchanged to the factory home's
     * create call.
     */
    private static final String ENTITY_BLUEPRINTS_KEY = "java:comp/env/entity-blueprints-file";
    /**
     * Assigned by the constructor or the setter; if it is still null, transform's call fails with
     * a NullPointerException, which the final Throwable branch wraps.
     */
    private EntityFactory entityFactory;
    /**
     * Never assigned by the constructor, so it stays null unless the setter is called.
     */
    private EntityFactoryHome entityFactoryHome;

    /**
     * The steps must run in this order: get a context, resolve the blueprints name, then resolve
     * the home and create the factory with that name.
     */
    public XMLToEntityTransformer()
        throws TransformerException
    {
        InitialContext  ic = null;
        String          entityBlueprintsName;
        InputStream     entityBlueprintsStream;

        try { ic = new InitialContext(); }
        catch(NamingException ne)
        {
            String err = ":unable to obtain JNDI InitialContext";
            log.log(Level.SEVERE,err,ne);
            throw new TransformerException(err,ne);
        }
        try
        {
            entityBlueprintsStream = null;
            entityBlueprintsName = null;
            // The bound value must be a String, or the cast throws a ClassCastException, which is
            // not caught here.
            entityBlueprintsName = (String)(ic.lookup(ENTITY_BLUEPRINTS_KEY));
        }
        catch(NamingException ne)
        {
            String fatal = "Unable to find an environment variable named '"+
                ENTITY_BLUEPRINTS_KEY+'\'';
            log.log(Level.SEVERE,fatal,ne);
            // Close failures are swallowed so that the NamingException is the one reported.
            if (ic!=null) { try{ic.close();}catch(Throwable eatIt){} }
            throw new TransformerException(fatal,ne);
        }

        try
        {
            // The context is closed straight after this lookup because no further JNDI access
            // follows.
            Object eFactoryHomeObject = ic.lookup(ENTITY_FACTORY_REF_NAME);
            if (ic!=null) { try{ic.close();}catch(Throwable eatIt){} }
            // A remote home reference has to pass through narrow; a plain cast is not portable for
            // RMI-IIOP stubs.
            EntityFactoryHome eFactoryHome =
                (EntityFactoryHome)PortableRemoteObject.narrow(
                    eFactoryHomeObject,EntityFactoryHome.class);

            entityFactory = eFactoryHome.create(entityBlueprintsName);

        }
        catch(NamingException ne)
        {
            String err = ":unable to find JNDI entry "+ENTITY_FACTORY_REF_NAME;
            log.log(Level.SEVERE,err,ne);
            if (ic!=null) { try{ic.close();}catch(Throwable eatIt){} }
            if (entityBlueprintsStream!=null)
            {
                try{entityBlueprintsStream.close();}catch(Throwable eatIt){}
            }
            throw new TransformerException(err,ne);
        }
        catch(CreateException ce)
        {
            // CreateException and RemoteException can only arise after the context was closed, so
            // these branches have nothing to close.
            String err = ":unable to create EntityFactory";
            log.log(Level.SEVERE,err,ce);
            throw new TransformerException(err,ce);
        }
        catch(RemoteException re)
        {
            String err = ":RemoteException";
            log.log(Level.SEVERE,err,re);
            throw new TransformerException(err,re);
        }
        finally
        {
            if (entityBlueprintsStream!=null)
            { try{entityBlueprintsStream.close();}catch(Throwable eatIt){} }
        }
    }

    /** Retrieves the EntityFactory created in my ctor. */
    public EntityFactory getEntityFactory()
    { return entityFactory; }

    /**
     * Replacing the factory changes which one every later transform call uses.
     */
    public void setEntityFactory(EntityFactory aEntityFactory)
    { this.entityFactory = aEntityFactory; }

    public EntityFactoryHome getEntityFactoryHome()
    { return this.entityFactoryHome; }

    public void setEntityFactoryHome(EntityFactoryHome aEntityFactoryHome)
    { this.entityFactoryHome = aEntityFactoryHome; }

    /**
     * Translates XML (either a String or an InputStream) into a FullEntity.
     *
     */
    @Override
    public Object transform(Object inRawData)
        throws TransformerException
    {
        // A null input never reaches the factory.
        if (inRawData==null)
        {
            String warn = ":null input, therefore returning null";
            log.info(warn);
            return null;
        }

        String xmlString = null;
        if (inRawData instanceof String)
        { xmlString = (String)inRawData; }
        else if (inRawData instanceof InputStream)
        {
            log.info("Received an inputstream, loading its contents into a String");
            // The whole stream is read into memory before conversion.
            xmlString = TransformerUtils.getStringFromInputStream((InputStream)inRawData);
        }
        else
        {
            String err =
                ":expected a String or InputStream, received a " +
                inRawData.getClass().getName();
            log.log(Level.SEVERE,err);
            throw new TransformerException(err);
        }
        Object answer = null;
        try
        {
            answer = entityFactory.convertToFullEntity(xmlString);
            // A result that is not Serializable is treated as no result rather than as an error.
            if (answer instanceof Serializable)
            { return answer; }
            log.warning(
                "Object returned from EntityFactory is not Serializable, " +
                "therefore returning null to caller");
            return null;
        }
        catch(EntityException ee)
        {
            String err = ":EntityException";
            log.log(Level.SEVERE,err,ee);
            // When the EntityException carries an underlying cause, that cause is wrapped instead,
            // so callers see the root failure.
            Throwable original = ee.getOriginalException();
            if (original!=null)
            {
                log.log(Level.SEVERE,err+":original exception is ", original);
                throw new TransformerException(err,original);
            }
            throw new TransformerException(err,ee);
        }
        catch(RemoteException ex)
        {
            String err = ":RemoteException";
            log.log(Level.SEVERE,err,ex);
            throw new TransformerException(err,ex);
        }
        catch(Throwable t)
        {
            // Catches everything else, including runtime errors thrown by the factory call, so
            // callers only ever see a TransformerException.
            String err =
                t.getClass().getName() + 
                    "when trying to convert XML to an Entity"
            ;
            log.log(Level.SEVERE,err,t);
            throw new TransformerException(err,t);
        }

    }
}
