/*
 * Builds a Supplier's pluggable parts from deployment settings. configure opens one JNDI
 * InitialContext and looks up six String environment entries in a fixed order: data portal,
 * retriever, request transformer, response transformer, forward conduit, then validator. For each
 * name that is not blank, it loads the class reflectively, creates an instance with the
 * no-argument constructor and passes it to the matching Supplier setter. The naming, class-loading
 * and instantiation exceptions it catches are logged, the context is closed through
 * closeResources, and a SupplierException wrapping the cause is thrown; a failed forward-conduit
 * lookup is the one case that is only logged.
 */
package org.dralevik.backbeat.supplier;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;

/**
 * Has only static members and no instance state, so configure can be called on any Supplier
 * without creating a configurator; the entry names below resolve within the calling component's
 * java:comp/env naming environment.
 */
public class EJBSupplierConfigurator {
    
    
    /**
     * Each of these JNDI names must be bound to a String holding a fully qualified class name,
     * because configure casts every lookup result to String before using it.
     */
    private static final String DATA_PORTAL_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/data-portal-class-name";
    
    private static final  String RETRIEVER_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/request-retriever-class-name";
    
    private static final String REQUEST_CONDUIT_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/request-conduit-class-name";    
    
    private static final String RESPONSE_CONDUIT_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/response-conduit-class-name";
    
    /**
     * The request transformer is read from the outbound entry and passed to
     * setOutboundTransformer; the response transformer below pairs the inbound entry with
     * setInboundTransformer.
     */
    private static final String REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/outbound-transformer-class-name";
    
    private static final String RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/inbound-transformer-class-name";
    
    private static final String RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/response-validator-class-name";  
    
    private static final String FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY = 
        "java:comp/env/forward-conduit-class-name";
    
    /**
     * The logger is named after the package, not the class, so this output is filtered by that
     * package's level; the FINE messages in configure appear only when that level is enabled.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat"); 
    
    /**
     * Accepts null so any error path can call it whether or not the context was created; any
     * Throwable from close is discarded, so a cleanup failure never replaces the SupplierException
     * the caller is about to throw.
     */
    public static void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
               ic.close();
            }
            catch (Throwable eatIt) {
                
            }
        }
    }

    /**
     * Reads the component class names from the JNDI environment entries,
     * instantiates each named class and sets it on the supplier. An empty,
     * missing or "null" class name sets the component to null.
     */
    public static void configure(Supplier inSupplier) throws SupplierException {
        log.log(Level.FINE,"EJBSupplierConfigurator:  starting");
        // Declared outside the try so every later lookup and error path can reach it; if
        // construction fails, configure throws before any lookup and no close is needed.
        InitialContext  ic = null;
        try {
            // The no-argument constructor takes its naming settings from the surrounding
            // environment; a failure here aborts before any setter on the supplier has been
            // called.
            ic = new InitialContext();
        }
        catch (javax.naming.NamingException ex) {
            String err = "NamingException when trying to get a JNDI InitialContext";
            log.log(Level.SEVERE, err, ex);
            // No component has been set yet, so leaving here leaves the supplier exactly as it was
            // passed in.
            throw new SupplierException(err, ex);
        }
        
        log.log(Level.FINE, "Configuring DataPortal");
        String dataPortalClassName = null;
        try {
            // The cast relies on the entry being bound as a String; lookups of the other five
            // entries make the same assumption.
            dataPortalClassName = 
                (String)ic.lookup(DATA_PORTAL_CLASS_NAME_ENV_ENTRY);
        }
        catch (javax.naming.NamingException ex) {
            String err = "NamingException when looking up '" + 
                DATA_PORTAL_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, err, ex);            
            closeResources(ic);
            // A failure in a later section leaves the components set by earlier sections in place,
            // because nothing set on the supplier is reset on the way out.
            throw new SupplierException(err, ex);
        }
        // The message string is concatenated even when FINE logging is disabled.
        log.log(Level.FINE, "Data Port Class Name:  '" + dataPortalClassName + "'");
        // The null test must come first so that equals is never called on a null reference.
        // Example: an entry of "" or the literal text "null" takes this branch, while "
        // a.b.Portal" with a leading space does not and goes to Class.forName unchanged.
        if (dataPortalClassName == null || 
            dataPortalClassName.equals("") ||
            dataPortalClassName.equals("null")) {       
            log.log(Level.FINE, "EJBSupplierConfiguratorBean:WARNING:setting data portal to null");
            inSupplier.setDataPortal(null);            
        }
        else {            
            Class dataPortalClass = null;
            try {
                log.log(Level.FINE, "data Portal Class Name is NOT null, therefore trying to load the class");
                // Class.forName(String) uses the class loader that defined this configurator, so
                // the named class must be visible to it; the class is also initialized here, which
                // runs its static initializers.
                dataPortalClass = Class.forName(dataPortalClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException when doing Class.forName on '" + 
                        dataPortalClassName + "'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            try {
                log.log(Level.FINE, "doing a newInstance on " + dataPortalClass.getName());
                DataPortal myDataPortal = 
                    (DataPortal)dataPortalClass.newInstance();
                inSupplier.setDataPortal(myDataPortal);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when calling '" + 
                    dataPortalClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when calling '" +
                        dataPortalClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);                    
            }
            catch (IllegalArgumentException iae) {
                // Only this section also catches IllegalArgumentException, and it logs and wraps
                // it under this short message.
                String fatal = "iae";
                log.log(Level.SEVERE, fatal, iae);
                closeResources(ic);
                throw new SupplierException(fatal, iae);                    
            }
        } // end if/else check for null data portal class name		
            
        // The retriever section repeats the same steps: lookup, blank check, load and instantiate;
        // its instance must implement EntityRetriever and is passed to setRetriever.
        log.log(Level.FINE, "Configuring Request Retriever");
        String retrieverClassName = null;
        try {
            retrieverClassName = 
                (String)ic.lookup(RETRIEVER_CLASS_NAME_ENV_ENTRY);
        }
        catch (NamingException ne) {
            String fatal = "NamingException when looking up '" + 
                    RETRIEVER_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, fatal, ne);
            closeResources(ic);
            throw new SupplierException(fatal, ne);
        }
        log.log(Level.FINE, "retriever class name is '" + retrieverClassName + "'");
        if (retrieverClassName == null ||
            retrieverClassName.equals("") ||
            retrieverClassName.equals("null")) {
            log.log(Level.FINE, "setting retriever to NULL");
            inSupplier.setRetriever(null);        
        }
        else {            
            Class retrieverClass = null;            
            try {
                log.log(Level.FINE, "invoking '" + retrieverClassName + ".forName()'");
                // A ClassNotFoundException here comes after the data portal may already have been
                // set on the supplier, and that component stays in place.
                retrieverClass = Class.forName(retrieverClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException from '" + 
                        retrieverClassName + ".forName()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            try {
                log.log(Level.FINE, "Invoking '" + retrieverClassName + ".newInstance()'");
                EntityRetriever _retriever = 
                    (EntityRetriever)retrieverClass.newInstance();
                inSupplier.setRetriever(_retriever);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when invoking '" + 
                        retrieverClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when invoking '" +
                        retrieverClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
        }	
            
        
        // Unlike the data portal and retriever sections, this section and the response transformer
        // section log nothing extra when they take the blank-name branch.
        log.log(Level.FINE, "Configuring Request Transformer");
        String requestTransformerClassName = null;
        try {
            requestTransformerClassName = 
                (String)ic.lookup(REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
        }
        catch (javax.naming.NamingException ex) {
            String fatal = "NamingException when looking up '" +
                    REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, fatal, ex);
            closeResources(ic);
            throw new SupplierException(fatal, ex);
        }
        log.log(Level.FINE, "requestTransformerClassName is '" + 
                requestTransformerClassName + "'");
        
        if (requestTransformerClassName == null ||
            requestTransformerClassName.equals("") ||
            requestTransformerClassName.equals("null")) {
            // A blank request transformer name clears the outbound transformer without stopping
            // configuration, so the later sections still run.
            inSupplier.setOutboundTransformer(null);
        }
        else {
            Class requestTransformerClass = null;
            Transformer requestTransformer = null;
            try {
                log.log(Level.FINE, "invoking '" + requestTransformerClassName + ".forName()");
                requestTransformerClass = Class.forName(requestTransformerClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException from '" + 
                    requestTransformerClassName + ".forName()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            try {
                log.log(Level.FINE, "invoking '" + requestTransformerClassName + ".newInstance()'");
                requestTransformer = 
                    (Transformer)requestTransformerClass.newInstance();
                inSupplier.setOutboundTransformer(requestTransformer);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when invoking '" + 
                        requestTransformerClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when invoking '" +
                        requestTransformerClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
        } // End if/else
        

        log.log(Level.FINE, "Configuring Response Transformer");	
        String responseTransformerClassName = null;
        try {
            // This lookup runs only after the request transformer has been set or cleared, so a
            // failure here leaves that setting applied.
            responseTransformerClassName = 
                (String)ic.lookup(RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
        }
        catch (javax.naming.NamingException ex) {
            String fatal = "NamingException when looking up '" +
                    RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, fatal, ex);
            closeResources(ic);
            throw new SupplierException(fatal, ex);
        }
        log.log(Level.FINE,"Response Transformer Class Name is '" + 
                 responseTransformerClassName + "'");
         if (responseTransformerClassName == null ||
             responseTransformerClassName.equals("") ||
            responseTransformerClassName.equals("null")) {				    
            inSupplier.setInboundTransformer(null);
        }
        else {
            Class responseTransformerClass = null;
            try {
                log.log(Level.FINE, "invoking '" + responseTransformerClassName + ".forName()'");
                responseTransformerClass = 
                    Class.forName(responseTransformerClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException when invoking '" + 
                    responseTransformerClassName + ".forName()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            Transformer responseTransformer = null;
            try {
                log.log(Level.FINE, "invoking '" + responseTransformerClassName + ".newInstance()'");
                responseTransformer = 
                    (Transformer)responseTransformerClass.newInstance();
                // The inbound transformer is replaced only after newInstance succeeds, so a failed
                // instantiation leaves whatever value the supplier already had.
                inSupplier.setInboundTransformer(responseTransformer);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when invoking '" +
                        responseTransformerClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when invoking '" +
                        responseTransformerClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
        } // end if/else

        
        // The forward conduit is the only part whose lookup failure does not stop configuration.
        log.log(Level.FINE, "Configuring Forwarding Conduit");
        String forwardConduitClassName = null;
        try {
            forwardConduitClassName = 
                (String)ic.lookup(FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY);
        }
        catch(javax.naming.NamingException ex) {
            // Unlike every other lookup, this failure is only logged. forwardConduitClassName
            // stays null, the blank check below sets the forward conduit to null, and
            // configuration goes on to the validator.
            String fatal = "Unable to lookup '" +
                     FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, fatal, ex);
        }        
        log.log(Level.FINE, "Forward Conduit Class Name is '" + 
                 forwardConduitClassName + "'");
        // This branch handles a failed lookup above as well as an explicit blank, so both disable
        // the forward conduit.
        if (forwardConduitClassName == null ||
            forwardConduitClassName.equals("") ||
            forwardConduitClassName.equals("null")) {

            log.log(Level.FINE, "EJBSupplierConfiguratorBean:WARNING:setting forward conduit to null");
            inSupplier.setForwardConduit(null);
        }
        else {            
            Class forwardConduitClass = null;
            try {
                log.log(Level.FINE, "invoking '" + forwardConduitClassName + ".forName()'");
                // Once the name is present, a class that cannot be loaded is fatal here, just as
                // in the other sections.
                forwardConduitClass = Class.forName(forwardConduitClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException when invoking '" + 
                    forwardConduitClassName + ".forName()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            ForwardConduit myForwardConduit = null;
            try {
                log.log(Level.FINE, "invoking '" + forwardConduitClassName + ".newInstance()'");
                myForwardConduit = 
                        (ForwardConduit)forwardConduitClass.newInstance();
                inSupplier.setForwardConduit(myForwardConduit);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when invoking '" +
                        forwardConduitClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when invoking '" +
                        forwardConduitClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
        } // end if/else
        
        // The validator is configured last, so any failure here comes after all five earlier parts
        // have been set or cleared on the supplier.
        log.log(Level.FINE, "Configuring Validator");
        String validatorClassName = null;
        try {
            validatorClassName = 
                (String)ic.lookup(RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY);
        }
        catch (javax.naming.NamingException ex) {
            String fatal = "unable to lookup '" + 
                    RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY + "'";
            log.log(Level.SEVERE, fatal, ex);
            closeResources(ic);
            throw new SupplierException(fatal, ex);
        }
        log.log(Level.FINE, "validator class is '" + validatorClassName + "'");
        // Example: an entry bound to "null" sets the validator to null, and configure still ends
        // normally with the context closed.
        if (validatorClassName == null ||
            validatorClassName.equals("") ||
            validatorClassName.equals("null")) {
            inSupplier.setValidator(null);
        }
        else {      
            Class validatorClass = null;
            try {
                log.log(Level.FINE, "invoking '" + validatorClassName + ".forName()'");
                validatorClass = Class.forName(validatorClassName);
            }
            catch (ClassNotFoundException ex) {
                String fatal = "ClassNotFoundException when invoking '" +
                        validatorClassName + ".forName()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            Validator validator = null;
            try {
                log.log(Level.FINE, "invoking '" + validatorClassName + ".newInstance()'");
                // The cast requires the class to implement Validator.
                validator = (Validator)validatorClass.newInstance();
                inSupplier.setValidator(validator);
            }
            catch (IllegalAccessException ex) {
                String fatal = "IllegalAccessException when invoking '" +
                        validatorClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
            catch (InstantiationException ex) {
                String fatal = "InstantiationException when invoking '" +
                        validatorClassName + ".newInstance()'";
                log.log(Level.SEVERE, fatal, ex);
                closeResources(ic);
                throw new SupplierException(fatal, ex);
            }
        } // end if/else

        log.log(Level.FINE, "finished configuring");
        // This point is reached only when no exception was thrown; each error path above already
        // closed the context before throwing.
        closeResources(ic);
      }
      
      


}
