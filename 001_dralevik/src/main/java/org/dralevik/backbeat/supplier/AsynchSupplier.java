package org.dralevik.backbeat.supplier;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** This class connects a Supplier to a topic.
* It is an Asynchronous Supplier.
* <p>When it receives a message on it's assigned message bean topic, it
* passes the object carried by the message to the supplier.
*/
public class AsynchSupplier extends Supplier 
    implements MessageDrivenBean, MessageListener {
    /** Serialization version. */
    static final long serialVersionUID = 200501001L;
    /** Name of process. */
    private String processDescription = "No Description Available";
    /** Name of vendor. */
    private String vendorID = null;
    /** Exception logger. */
    private Logger log = Logger.getLogger("org.dralevik.backbeat");
    /** Message driven object context. */
    private MessageDrivenContext context;
    /** ****************************************. */
    /** messaging callback methods.
    *  ****************************************.
    */

    /** onMessage..what we bean.  This method grabs an action
    * item out of a topic for this vendor.
    *<pre>
    *  Steps:
    *  <ol>
    *  <li>Get a new message  </li>
    *  <li>Send its object to the supplier  </li>
    *  </ol>
    * </pre>
    * @param message A JMS Message (posted by the process)
    */

    public void onMessage(Message message) {
	Timestamp now = new Timestamp(System.currentTimeMillis());

	// The same timestamp is reused for the completion log so start and end entries pair up.
	log.info(now + ":Beginning Process " + processDescription);
	// A non-ObjectMessage throws ClassCastException here, outside the try, and propagates to the
	// container.
	ObjectMessage objMessage = (ObjectMessage) message;
	Object objMsg = null;
	try {
	  objMsg = objMessage.getObject();
	  if (processDescription.equals("Asynchronously aggregate Observations"))
	    log.log(Level.FINE,"aggregating");
	} catch (JMSException ex1) {
	  String err = "JMSException, setting rollback only";
	  log.log(Level.SEVERE,err,ex1);
	  // On a JMS read failure the supplier is not called, and the message goes back for redelivery.
	  context.setRollbackOnly();
	  return;
	}
	doIt(objMsg);

	// doIt marks the transaction for rollback when the supplier fails, so the message is redelivered.
	if (!context.getRollbackOnly())
	  log.info(now + ":Successfully completed Process " + processDescription);
    }

    /** doIt ...this method passes the given object to
    * the generic Supplier and returns what it acquires.
    * @param requestContext Generic object in transit
    * @return An object containing information, or null on a SupplierException
    */
    public Object doIt(Object requestContext) {
	try {
	    Object response = acquireInformation(requestContext);
	    return response;
	} catch (SupplierException se)  {
	    String err = processDescription  +
		":SupplierException, requestContext is "
		+ requestContext;
	    log.log(Level.SEVERE,err);
	    // The message is not consumed: its transaction is rolled back and the message redelivered.
	    context.setRollbackOnly();
	    return null;
	}
    }


    /** ************************************************************************.
    *  ************************************************************************.
    *  ******************************* ejb Lifecycle methods .
    *  ***************************.
    */
    /** Does nothing. */
    public void ejbRemove() {
    }

    /** closeResources utility function.
    *  close a generic InitialContext
    *
    * @param ic InitialContext to be closed
    */
    public void closeResources(InitialContext ic) {
    if (ic!=null) {
        try {
            ic.close();
        } catch (Throwable eatIt) {}
    }
    }

    /** The container invokes this method on the instance after the 
    * instance has been created. configure the Supplier Instance.
    *
    * <p>Steps:<ol>
    * <li>Set the messagedriven context<p></li>
    * <li>Obtain the initial context of the messaging environment</li>
    * <li>Set the process description from the environment</li>
    * <li>Set the vendor ID from the environment</li>
    * <li>Configure this Supplier</li>
    *  </ol>
    * @throws EJBException EJBs can throw a runtime exceptions
    * @param inContext Context of this Object
    */

    public void setMessageDrivenContext(MessageDrivenContext inContext)
            throws EJBException {
        context = inContext;
        InitialContext ic = null;
        try {ic = new InitialContext();
        } catch (NamingException ne) {
        String err = "unable to obtain an InitialContext:";
        log.log(Level.SEVERE,err,ne);
        throw new EJBException(err,ne);
        }
        try {
            // Missing process-description falls back to "<unknown process>", replacing the field's
            // initial default.
            processDescription = (String)
                ic.lookup("java:comp/env/process-description");
        } catch (NamingException ne) {
        log.info("process-description not found in JNDI, " +
          "defaulting to '<unknown process>'");
        processDescription = "<unknown process>";
        }
        try {
            // The vendor ID is read from the dealer-id entry and falls back to "UNKNOWN", so it is
            // never null after this method completes normally.
            vendorID = (String)
                ic.lookup("java:comp/env/dealer-id");
        } catch (NamingException ne) {
	 String err = ":no dealer ID available at " 
	     + "java:comp/env/dealer-id, using UNKNOWN";
          log.log(Level.FINEST,err);
          vendorID = "UNKNOWN";
        }

        log.info("configuring requester for Supplier " + vendorID);
        try {
          // Configuration runs after processDescription and vendorID are set so the configurator
          // can use them; a failure aborts bean setup with an EJBException.
          EJBSupplierConfigurator.configure(this);
        } catch (SupplierException ex) {
          String err = ":SupplierException while configurating " + vendorID;
          log.log(Level.SEVERE,err);
                // The context is closed on both the failure and success paths before returning.
                closeResources(ic);
          throw new EJBException(err,ex);
        }
        closeResources(ic);
    }

    /** Does nothing. */
    public void ejbCreate() {
    }

    /** ***********************************************************************.
    ************************************************************************.
    *  Getters and Setters.
    ************************************************************************.
    */


    /** Vendor getter
    * @return The vendor
    */
    public String getvendorID() {
    return this.vendorID;
    }

    /** Vendor setter
    * @param vendorID The vendor
    */
    public void setvendorID(String vendorID) {
    this.vendorID = vendorID;
    }


}
