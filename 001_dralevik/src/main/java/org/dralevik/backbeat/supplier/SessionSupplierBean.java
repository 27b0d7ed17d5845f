package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;

/**
 * This class implements a {@link SessionBean} which supplies data by pulling it and
 * vectoring the data through a series of objects held by this bean to
 * accomplish the following tasks
 * <p><ol>
 * <li>convert incoming search criteria to a format appropriate to be passed
 *    to the data portal</li>
 * <li>forward this information to a data portal for further processing</li>
 * <li>Convert the returned information to a suitable internal representation.</li>
 * <li>Return the internal representation back to the waiting client</li>
 * </ol></p>
 * <p>The names for the transformation and data portal objects are passed to this class via
 * environment entries of the bean (java:comp/env).</p>
 */
public class SessionSupplierBean extends Supplier implements SessionBean{
    /**
     * Kept at the same value as the serialVersionUID in SupplierException.
     */
    static final long serialVersionUID = 200501001L;


  /**
   * Holds this default only until setSessionContext runs. After that it holds the configured
   * process-description entry, or "<unknown process>" if the entry is missing.
   */
  private String processDescription = "<no description>";
  private final static Logger log = Logger.getLogger("org.dralevik.backbeat");
  /**
   * Required entry. A failed lookup aborts setSessionContext, but an empty or "null" value only
   * leaves the data portal unset.
   */
  private static final String DATA_PORTAL_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/data-portal-class-name";  // deployment descriptor reference
  /**
   * Optional entry. Unlike the others, a failed lookup is only logged, and no forward conduit is
   * used.
   */
  private static final String FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/forward-conduit-class-name";
  /**
   * Required entry. A value of "null" is matched case-insensitively here, unlike the other
   * entries.
   */
  private static final String RETRIEVER_CLASS_NAME_ENV_ENTRY =
    "java:comp/env/request-retriever-class-name";
  /**
   * No lookup in this class uses this entry.
   */
  private final static String REQUEST_CONDUIT_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/request-conduit-class-name";
  private static final String RESPONSE_CONDUIT_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/response-conduit-class-name"; // deployment descriptor reference
  private static final String REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/outbound-transformer-class-name";  // deployment descriptor reference
  private static final String RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/inbound-transformer-class-name";  // deployment descriptor reference
  /**
   * Required entry. An empty or "null" value leaves any previously set validator in place instead
   * of clearing it.
   */
  private static final String RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY =
      "java:comp/env/response-validator-class-name";

  /**
   * Stored only. Nothing in this class reads it back.
   */
  private SessionContext context; /* keep this in case we need to get back to the session context later */

  /**
   * Wraps {@link Supplier#acquireInformation} with log messages.  If the environment entry
   * "java:comp/env/process-description" is defined, its value will be added to these log messages.
   * This is useful if one SessionSupplier is used for multiple processes.
   * The outputs from this method look like this
   * <pre>
    INFO - &lt;process description&gt;:&lt;timestamp&gt;:starting
   * INFO - &lt;process description&gt;:&lt;timestamp&gt;:done
   * </pre>
    * @return Object an undetermined object which should be a serializable form of the acquired information
    * @param inRequestID String which should uniquely identify (to a downstream party) the information to be acquired.
    * @exception SupplierException thrown for any problme which occurs during processing
    * @see Supplier#acquireInformation
   */
  public Object acquireInformation(String inRequestID) throws SupplierException {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // Each log line takes a fresh timestamp, so comparing the starting line with the done or
    // failure line gives the elapsed time.
    log.info( processDescription + ":" + now + ":starting");
    
    Object answer;
    
    try {
      // Calls Supplier.acquireInformation(Object), because a String argument resolves to that
      // overload through super. Only SupplierException is logged on the way out; runtime
      // exceptions pass through unlogged.
      answer = super.acquireInformation(inRequestID);
    }
    catch(SupplierException se) {
      now = new Timestamp(System.currentTimeMillis());
      String err = processDescription + ":" + now + ":caught SupplierException";
      log.log(Level.SEVERE, err  ,se);
      // Rethrown unchanged, so callers see the same exception that was logged.
      throw se;
    }
    
    now = new Timestamp(System.currentTimeMillis());
    log.info( processDescription + ":" + now + ":done");
    return answer;
  }
  
  /**
   * The bean keeps no resources that need releasing on passivation or removal. The components
   * built in setSessionContext stay attached to the instance.
   */
  public void ejbActivate() throws EJBException, RemoteException {}


  public void ejbPassivate() throws EJBException, RemoteException {}


  public void ejbRemove() throws EJBException, RemoteException {}


  /**
   * Errors while closing are discarded so that a close failure never hides the exception that
   * triggered the cleanup. A null context is ignored.
   */
  public void closeResources(InitialContext ic){
    if(ic != null) {try{ic.close();}catch(Throwable eatIt){}}
  }

   /**
    * Called by the EJB container at the end of the instantiation.  This method
    * instantiates the data portal, retriever, transformers, forward conduit and
    * validator whose class names are obtained from the jndi tree
    * @param sessioncontext SessionContext
    * @throws EJBException
    */
  public void setSessionContext(SessionContext sessioncontext) throws
      EJBException {
    // The container calls this once per instance, before ejbCreate. Components are built here in a
    // fixed order: data portal, retriever, request transformer, response transformer, forward
    // conduit, validator, then the process description. If a step throws, the components set
    // before it stay set on this instance.
    context = sessioncontext;
    InitialContext ic = null;
    String dataPortalClassName;
    /*
     * get the classname from the initial context
     */
    try {
      ic = new InitialContext();
      dataPortalClassName = null;
    }
    catch(NamingException ex) {
      throw new EJBException("Unable to get an initialContext:" + ex);
    }

    try {
      // The cast assumes the env entry is a String. Any other type throws ClassCastException,
      // which is not wrapped.
      dataPortalClassName = (String) ic.lookup(DATA_PORTAL_CLASS_NAME_ENV_ENTRY);
    }
    catch(NamingException ex) {
      throw
          new EJBException("SessionSupplierBean:setSessionContext"
                           + ":Unable to lookup data portal named " +
                           DATA_PORTAL_CLASS_NAME_ENV_ENTRY);
    }

    log.log(Level.FINEST,
        "dataPortalClassName:" + dataPortalClassName);
    /*
     * if a valid classname was found on the jndi tree, get the Class object for this class and
     * instantiate an instance of that data portal and set it
     */
    if(dataPortalClassName != null
       && ! dataPortalClassName.equals("")
       && ! dataPortalClassName.equals("null")
        ) {
      Class dataPortalClass = null;
      try {
        dataPortalClass = Class.forName(dataPortalClassName);
      }
      catch(ClassNotFoundException ex) {
        closeResources(ic);
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":Unable to find a class named " + dataPortalClassName );
      }

      /* now create an instance of this class */
      try {
        // newInstance needs an accessible no-argument constructor. A class that is not a
        // DataPortal fails the cast and is caught by the generic catch below.
        DataPortal myDataPortal = (DataPortal) dataPortalClass.newInstance();
        setDataPortal(myDataPortal);
      }
      catch(IllegalAccessException ex) {
        String err= "IllegalAccessException when instantiating DataPortal";
        log.log(Level.SEVERE,err,ex);
        closeResources(ic);
        throw new EJBException(err, ex);
      }
      catch(InstantiationException ex) {
        String err="InstantiationException when instantiating DataPortal";
        log.log(Level.SEVERE,err,ex);
        throw new EJBException(err, ex);
      }
      catch(Exception eh) {
        String err= "Exception when instantiating DataPortal";
        log.log(Level.SEVERE,err,eh);
        throw new EJBException(err, eh);
      }
    }
    else {
      log.log(Level.FINEST,"SessionSupplierBean:WARNING:setting data portal to null");
      // Sets the data portal explicitly to null so the pass-through behaviour in Supplier applies.
      setDataPortal(null);
      
    }
    /*
     * execute the same drill for the retriever
     */
      /*
       * get the classname from the initial context
       */
      String retrieverClassName = null;
      try {
        retrieverClassName = (String)ic.lookup(RETRIEVER_CLASS_NAME_ENV_ENTRY);
      } catch (NamingException ne){
        throw new EJBException("SessionSupplierBean:setSessionContext:unable to"
                               + " lookup retrieve named "
                               + RETRIEVER_CLASS_NAME_ENV_ENTRY +":" + ne);
      }
      log.log(Level.FINEST,"SessionSupplierBean:setSessionContext:INFO:retrieverClassName:" + retrieverClassName);
      /*
       * if a valid classname was found on the jndi tree, get the Class object for this class and
       * instantiate an instance of that retriever and set it
       */


      if(retrieverClassName != null
              && ! retrieverClassName.equals("")
              && ! retrieverClassName.equalsIgnoreCase("null")
              ) {
           Class retrieverClass = null;
           try{
             retrieverClass = Class.forName(retrieverClassName);
           } catch (ClassNotFoundException ex){
               throw new EJBException("SessionSupplierBean:setSessionContext:unable"
                   + " to find class named " + retrieverClassName +":" + ex);
           }
           /* now create an instance of this class */
           try{
             // A class that is not an EntityRetriever throws ClassCastException here, which the
             // catches below do not wrap.
             EntityRetriever entityRetriever = (EntityRetriever) retrieverClass.newInstance();
            setRetriever(entityRetriever);
           } catch (IllegalAccessException ex){
               throw new EJBException("SessionSupplierBean:setSessionContext:IllegalAccessException on "
                   + retrieverClassName +":" + ex);
           } catch (InstantiationException ex){
               throw new EJBException("SessionSupplierBean:setSessionContext:InstantiationException on "
                   + retrieverClassName +":" + ex);
           }
      } else {
        log.log(Level.FINEST,"SessionSupplierBean:setSessionContext:WARNING:setting retriever to NULL");
        // With no retriever, Supplier treats the request ID itself as the request.
        setRetriever(null);
      }
    /*
     * now process the request transformer
     */
    String requestTransformerClassName = null;
    try {

      requestTransformerClassName = (String) ic.lookup(
          REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY);

    }
    catch(NamingException ex) {

      throw new EJBException("SessionSupplierBean:setSessionContext"
                             + ":unable to lookup request transformer named "
                             +
                             REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
    }
    /*
     * if a valid classname was found on the jndi tree, get the Class object for this class and
     * instantiate an instance of that transformer and set it
     */

    if(requestTransformerClassName != null
       && ! requestTransformerClassName.equals("")
       && ! requestTransformerClassName.equals("null")
        ) {
      Class requestTransformerClass = null;
      try {
        requestTransformerClass = Class.forName(requestTransformerClassName);
      }
      catch(ClassNotFoundException ex) {
        throw new EJBException("SessionSupplierBean:setSessionContext"
                               + ":Unable to find a class named "
                               + requestTransformerClassName);
      }

      /* now create an instance of this class */
      try {
        // As with the retriever, a wrong type escapes as ClassCastException, not as EJBException.
        Transformer requestTransformer = (Transformer) requestTransformerClass.
            newInstance();

        setOutboundTransformer(requestTransformer);
      }
      catch(IllegalAccessException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":IllegalAccessException on " +
            requestTransformerClassName +":" + ex);
      }
      catch(InstantiationException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":InstantiationException on " +
            requestTransformerClassName +":" + ex);
      }
    }
    else {
      // With no outbound transformer, the retrieved request is forwarded unchanged.
      setOutboundTransformer(null);
    }
    
/*
 * Now process the response transformer
 */  
    String responseTransformerClassName = null;
    try {

      responseTransformerClassName = (String) ic.lookup(
          RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY);

    }
    catch(NamingException ex) {

      throw new EJBException("SessionSupplierBean:setSessionContext"
                             + ":unable to lookup response transformer named "
                             +
                             RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
    }
    /*
     * if a valid classname was found on the jndi tree, get the Class object for this class and
     * instantiate an instance of that transformer and set it
     */

    if(responseTransformerClassName != null
       && ! responseTransformerClassName.equals("")
       && ! responseTransformerClassName.equals("null")
        ) {
      Class responseTransformerClass = null;
      try {
        responseTransformerClass = Class.forName(responseTransformerClassName);
      }
      catch(ClassNotFoundException ex) {
        throw new EJBException("SessionSupplierBean:setSessionContext"
                               + ":unable to find class named "
                               + responseTransformerClassName);
      }

      /* now create an instance of this class */
      try {
        Transformer responseTransformer = (Transformer) responseTransformerClass.
            newInstance();

        setInboundTransformer(responseTransformer);
      }
      catch(IllegalAccessException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":IllegalAccessException from " +
            responseTransformerClassName +":" + ex);
      }
      catch(InstantiationException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":InstantiationException from " +
            responseTransformerClassName +":" + ex);
      }
    }
    else {
      // With no inbound transformer, the data portal's response is validated and returned
      // unchanged.
      setInboundTransformer(null);
    }


    /*
    * now process the forward Conduit
    */


    String forwardConduitClassName = null;
    try {

      forwardConduitClassName = (String) ic.lookup(
          FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY);

    } catch(NamingException ex) {

      // A missing entry is tolerated here. forwardConduitClassName stays null, so the else branch
      // below clears the conduit.
      log.log(Level.FINEST, "SessionSupplierBean:Forward Conduit not configured");
      
    }
    log.log(Level.FINEST,"SessionSupplierBean:forwardConduitClassName:" + forwardConduitClassName);
    /*
     * if a valid classname was found on the jndi tree, get the Class object for this class and
     * instantiate an instance of that forward conduit and set it
     */

    if(forwardConduitClassName != null
       && ! forwardConduitClassName.equals("")
       && ! forwardConduitClassName.equals("null")
        ) {
      Class forwardConduitClass = null;
      try {
        forwardConduitClass = Class.forName(forwardConduitClassName);
      }
      catch(ClassNotFoundException ex) {
        throw new EJBException("SessionSupplierBean:setSessionContext"
                               + ":Unable to find a class named "
                               + forwardConduitClassName);
      }

      /* now create an instance of this class */
      try {
        ForwardConduit myForwardConduit = (ForwardConduit) forwardConduitClass.
            newInstance();
        setForwardConduit(myForwardConduit);
      }
      catch(IllegalAccessException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":IllegalAccessException on " +
            forwardConduitClassName +":" + ex);
      }
      catch(InstantiationException ex) {
        throw new EJBException(
            "SessionSupplierBean:setSessionContext"
            + ":InstantiationException on " +
            forwardConduitClassName +":" + ex);
      }
    }
    else {
      log.log(Level.FINEST,
                        "SessionSupplierBean:WARNING:setting forward conduit to null");
      // With no conduit, the validated response is returned to the client as is.
      setForwardConduit(null);
    }
    /*
     * lookup the validator class name
     */

    String validatorClassName = null;
    try{
        validatorClassName = (String)ic.lookup(RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY);
    } catch (NamingException ex){
        throw new EJBException("SessionSupplierBean:setSessionContext:"
            + "unable to lookup " + RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY);
    }

    // Has no else branch. An empty or "null" name leaves the validator at its current value, which
    // is null on a fresh instance, so validation is skipped.
    if( validatorClassName != null
            && !validatorClassName.equals("")
        && !validatorClassName.equals("null")
    ){
        Class validatorClass = null;
        try{
            validatorClass = Class.forName(validatorClassName);
        } catch (ClassNotFoundException ex){
            throw new EJBException("SessionSupplierBean:setSessionContext:unable to find class "
                   + validatorClassName);
        }

        try {
            // Logs the concrete class to confirm which validator the deployment actually loaded.
            Validator validator = (Validator)validatorClass.newInstance();
            log.log(Level.FINEST, "Instantiated a Validator of type " +
                validator.getClass().getName());
            setValidator(validator);
        } catch (IllegalAccessException ex) {
            throw new EJBException(
                "SessionSupplierBean:setSessionContext"
                + ":IllegalAccessException from " +
                validatorClassName  + ":" + ex);
        } catch (InstantiationException ex) {
            throw new EJBException(
                "SessionSupplierBean:setSessionContext"
                + ":InstantiationException from " +
                validatorClassName + ":" + ex);
        }
    }
    
    
    
    
    try{
        // Optional entry. Its value prefixes every log line written by acquireInformation.
        processDescription = (String) ic.lookup( "java:comp/env/process-description");
    } catch (NamingException ne){
        processDescription = "<unknown process>";
    }
    closeResources(ic);

  }


  /**
   * Nothing to do here because all setup happens in setSessionContext, which the container calls
   * first.
   */
  public void ejbCreate() throws CreateException {}

 

}
