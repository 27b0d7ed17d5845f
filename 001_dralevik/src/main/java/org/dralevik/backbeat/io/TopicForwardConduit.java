package org.dralevik.backbeat.io;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.dralevik.backbeat.BackBeatException;

/** An implementation of the ForwardConduit Interface
 * This implementation gathers a connection factory and
 * an etopic ref-name for forwarding data on to.
 * <p>
 * This is configured in the deployment descriptor like so:<p>
 *<span class='code'>
 *<resource-ref>
 *<description>My connection ref</description>
 *<res-auth>Container</res-auth>
 *<res-ref-name>dralevik-connection-factory-ref</res-ref-name>
 *<res-sharing-scope>Shareable</res-sharing-scope>
 *<res-type>javax.jms.TopicConnectionFactory</res-type>
 *</resource-ref>
 *
 *<message-destination-ref>
 *<description>Obvious Topic Ref</description>
 *<message-destination-ref-name>jms/dralevik-notification-topic-ref</message-destination-ref-name>
 *<message-destination-type>javax.jms.Topic</message-destination-type>
 *</message-destination-ref>
 *</span>
 */
public class TopicForwardConduit implements ForwardConduit {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat.io");
    /** JNDI context name for connection factory ref */
    private static final String CONNECTION_FACTORY_REF = "java:comp/env/dralevik-connection-factory-ref";
    /** JNDI context name for topic ref */
    private static final String TOPIC_REF = "java:comp/env/jms/dralevik-notification-topic-ref";
    /** JNDI context name for TransactionManager object ref */
    private static final String TX_MANAGER_NAME  = "java:appserver/TransactionManager";

    private TopicConnectionFactory connectionFactory = null;
    private Topic forwardTopic = null;
    private TransactionManager tm = null;

    /** The JMS Message Category */
    private String messageCategory = null;

  /**
   * A TopicForwardConduit instance. If you use this constructor, this object will
   * look for the etopic target and the ConnectionFactory under the given JNDI
   * names, and for the TransactionManager in 'java:appserver/TransactionManager'.
   * The message category is set to an empty string.
   */
    public TopicForwardConduit(String topicName, String connectionFactoryName)
		throws BackBeatException {
	//now grab proper topic refs
	InitialContext ic = null;
	try {
	    ic = new InitialContext();
	} catch (NamingException ne) {
	    String fatal = "Unable to obtain a JNDI InitialContext"
		+ "(is the AppServer running?)";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}

	try {
	    TopicConnectionFactory f =
		(TopicConnectionFactory) ic.lookup(connectionFactoryName);
	    this.setConnectionFactory(f);
	} catch (NamingException ne) {
	    String fatal = "No Topic Connection Factory configured in app server";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}

	try {
          this.forwardTopic = (Topic) ic.lookup(topicName);

	} catch (NamingException ne) {
	    String fatal = "No topic ref named '" + topicName + "' found in JNDI";
	    // Lookup failures are fatal, so a constructed instance always has a connection factory and
	    // topic, but the lookup itself may still return null for either.
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}
	try {
          // A null TransactionManager is logged but not fatal; forwardData later retries the
          // lookup through getNewTransactionManager when it finds tm null.
          this.tm = (TransactionManager) ic.lookup(TX_MANAGER_NAME);
	  if (tm == null) {
		String err = "tm (TransactionManager) is NULL, " +
				"many exceptions may result";
		log.log(Level.SEVERE,err);
	  }
	} catch (NamingException nex) {
	  String fatal = "Error grabbing TransactionManager " +
		TX_MANAGER_NAME + "' from JNDI";
	    log.log(Level.SEVERE,fatal,nex);
	    throw new BackBeatException(fatal,nex);
	}
	// Only this constructor sets the category to an empty string; the other two leave it null when
	// the optional JNDI entry is absent, which forwardData treats differently.
	messageCategory = "";
	//all resouces should be available now
    }

  /**
   * A TopicForwardConduit instance. If you use this constructor, this object will
   * look for the etopic target under the given JNDI name
   * and the ConnectionFactory in JNDI context named 
   * 'java:comp/env/dralevik-connection-factory-ref'
   */
    public TopicForwardConduit(String topicName)
		throws BackBeatException {
	//now grab proper topic refs
	InitialContext ic = null;
	try {
	    ic = new InitialContext();
	} catch (NamingException ne) {
	    String fatal = "Unable to obtain a JNDI InitialContext"
		+ "(is the AppServer running?)";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}

	try {
	 TopicConnectionFactory f =
		(TopicConnectionFactory) ic.lookup(TopicForwardConduit.CONNECTION_FACTORY_REF);
	 this.setConnectionFactory(f);
	} catch (NamingException ne) {
	    String fatal = "No Topic Connection Factory configured in app server";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}
	try {
          this.forwardTopic = (Topic) ic.lookup(topicName);
	} catch (NamingException ne) {
	    String fatal = "No topic ref named '" + topicName + "' found in JNDI";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}
	try {
	 // Optional entry: on NamingException messageCategory stays null, so forwarded messages carry
	 // no MESSAGE_CATEGORY property. This constructor never looks up the TransactionManager, so tm
	 // starts null.
	 this.messageCategory =
	   (String)ic.lookup("java:comp/env/message-category");
	} catch (NamingException notNeeded) {
	  // the message category is optional
	}

	//all resouces should be available now
    }

  /**
   * A TopicForwardConduit instance. If you use this constructor, this object will
   * look for the etopic target in JNDI context 'java:comp/env/jms/dralevik-notification-topic-ref'
   * and the ConnectionFactory in JNDI context named 
   * 'java:comp/env/dralevik-connection-factory-ref'
   */
    public TopicForwardConduit() throws BackBeatException {
	//now grab proper topic refs
	InitialContext ic = null;
	try {
	    ic = new InitialContext();
	} catch (NamingException ne) {
	    String fatal = "Unable to obtain a JNDI InitialContext"
		+ "(is the AppServer running?)";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}

	try {
	 TopicConnectionFactory f =
		(TopicConnectionFactory) ic.lookup(TopicForwardConduit.CONNECTION_FACTORY_REF);
	 this.setConnectionFactory(f);
	} catch (NamingException ne) {
	    String fatal = "No Topic Connection Factory configured in deployment descriptor";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}
	try {
          this.forwardTopic = (Topic) ic.lookup(TopicForwardConduit.TOPIC_REF);
	} catch (NamingException ne) {
	    String fatal = "No topic ref named '" + TopicForwardConduit.TOPIC_REF + "' found in JNDI";
	    log.log(Level.SEVERE,fatal,ne);
	    throw new BackBeatException(fatal,ne);
	}
	try {
	 // Same optional lookup as the single-name constructor; tm is also left null here and is only
	 // fetched lazily on the first non-transacted forward.
	 this.messageCategory =
	   (String)ic.lookup("java:comp/env/message-category");
	} catch (NamingException ne) {
	  // the message category is optional
	}
	//all resouces should be available now
    }

    /** return the TopicConnectionFactory to use for forwarding */
    public TopicConnectionFactory getConnectionFactory() {
      return this.connectionFactory;
    }

    /** set the TopicConnectionFactory to use for forwarding */
    public void setConnectionFactory(TopicConnectionFactory aConnectionFactory) {
      this.connectionFactory = aConnectionFactory;
    }

    /** return the etopic to use for forwarding */
    public Topic getForwardTopic() {
      return this.forwardTopic;
    }

    /** set the etopic to use for forwarding */
    public void setForwardTopic(Topic aForwardTopic) {
      this.forwardTopic = aForwardTopic;
    }

    /** Unused; does nothing. */
    private void sendMessage() {
    }

    /** Forward the given object to the configured resource
     * tagged with the configured message category and
     * without a transactional session
     */
    @Override
    public Object forwardData(Object data) throws BackBeatException {
      try {
	// Always uses a non-transacted session, so any caller transaction is suspended around the
	// publish.
	Object alright = forwardData(data,this.messageCategory,false);
	return alright;
      } catch (Throwable t) {
	// Every failure, including an EJBException from the JMS path, is rewrapped as a
	// BackBeatException for callers of this overload.
	String err = t.getClass().getName() + "from forwardData(data,messageCategory,useTX)";
	    log.log(Level.SEVERE,err,t);
	    throw new BackBeatException(err,t);
      }
    }

    /** Forward the given object to the configured resource
     * with notifications tagged with the given message category and use
     * a transactional resource if indicated
     */
    public Object forwardData(Object data,String category,boolean useTx)
	throws BackBeatException {
      // Null data is not an error: it returns null without publishing, so callers cannot tell it
      // apart from a skipped send only by the return value.
      if (data == null) {
	String warn = "Sorry, I cannot forward a null object";
	log.warning(warn);
	return null;
      }
      if (!(data instanceof Serializable)) {
	String err = "Sorry, I cannot forward non-Serializable objects";
	  log.log(Level.SEVERE,err);
	  throw new BackBeatException(err,
	      new NotSerializableException(data.getClass().getName()));
      }
      TopicConnection connection = null;
      TopicSession topicSession = null;
      TopicPublisher publisher = null;
      ObjectMessage forwardedMessage = null;
      Transaction currentTx = null;
      Serializable messageObj;
      // Suspend the current transaction unless a transacted session
      // was requested; it is resumed in the finally block
      try {
              // Suspension happens only when no transacted session is requested; with useTx the
              // publish joins whatever transaction is current.
              if (!useTx) {
	      try {
		if (tm==null) {
			String err = "TransactionManager is NULL, cannot use it to suspend current transaction, will try to get a new one";
			log.log(Level.SEVERE,err);
			// After the lookup tm may be set, and then this call suspends with it.
			getNewTransactionManager();
		}
		if (tm!=null) {
			// Suspending when there is no transaction is avoided; currentTx stays null and the
			// finally block then skips resume.
			if (tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
		  		String warn = "No Transaction to suspend, " +
						"leaving well enough alone";
		  		log.log(Level.INFO,warn);
			} else {
		  		currentTx = tm.suspend();
			}
		}
	      } catch (Throwable noSuspend) {
			String err = noSuspend.getClass().getName() +  "indicates " +
				"unable to suspend current transaction, " +
				"proceeding with forwarding work anyway.";
			log.log(Level.SEVERE,err);
	      }
              }

              connection = this.getConnectionFactory().createTopicConnection();
              // With a transacted session the acknowledge mode argument is ignored by JMS; the
              // publish becomes visible only on commit.
              int ackType =  useTx ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE;
              topicSession = connection.createTopicSession(useTx,ackType);

              publisher = topicSession.createPublisher(this.forwardTopic);

              connection.start();
              messageObj = (Serializable) data;

              // The placeholder payload is replaced by setObject below, so subscribers receive
              // only the forwarded data.
              forwardedMessage = topicSession.createObjectMessage("What The Heck?");
              // NON_PERSISTENT messages can be lost if the provider fails; delivery mode is in
              // practice governed by the publisher's default in publish.
              forwardedMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
              forwardedMessage.setObject(messageObj);
              // An empty-string category is still attached; only null omits the property, so
              // message selectors on MESSAGE_CATEGORY will not match uncategorised messages.
              if (category != null)
                  forwardedMessage.setStringProperty("MESSAGE_CATEGORY", category);
              publisher.publish(forwardedMessage);

	} catch (JMSException je) {
                    // JMS failures surface as an unchecked EJBException, which the container may
                    // treat as a system exception, while other failures become BackBeatException.
                    log.log(Level.SEVERE,"Linked Exception is: " 
                                                     + je.getLinkedException(), je.getLinkedException());
                    throw new
                        EJBException("Error in sending etopic: " + je.getMessage());
	} catch (Exception e) {
            log.log(Level.SEVERE,"Error while forwarding data: " + data , e);
            throw new BackBeatException("Error while forwarding data: " + data ,e);
        } finally {

	  // Close order is publisher, session, connection; an exception while closing skips the rest
	  // of the closes, and the suspended transaction is resumed after them in any case.
	  try {
	    if (publisher != null)
	      publisher.close();
	    if (topicSession != null)
	      topicSession.close();
	    if (connection != null) {
	      connection.close();
	    }
	  } catch (Throwable ex) {
	    // failures while closing JMS resources are ignored
	  }
	    try {
	      // Resume runs only for a transaction this call suspended, so the caller's transaction is
	      // restored after the publish.
	      if (currentTx!=null && tm!=null) {
                tm.resume(currentTx);
	      }
	    } catch (Exception ex) {
		log.log(Level.SEVERE, "unable to resume the suspended transaction", ex);
		throw new EJBException("unable to resume the suspended transaction", ex);
	    }
	}
        // Returns the same object that was passed in, not a copy or a message ID.
        return data;
    }

    /**
     * Failures are only logged, leaving tm unchanged (possibly still null), so forwardData keeps
     * retrying on later calls.
     */
    private void getNewTransactionManager() {

	InitialContext ic = null;
	try {
	  ic = new InitialContext();
	} catch (NamingException ne) {
	    String err = "getNewTransactionManager is unable to obtain " +
		"a JNDI context, therefore cannot obtain TXManager";
	    log.log(Level.SEVERE,err,ne);
	    return;
	}
	try {
          this.tm = (TransactionManager) ic.lookup(TX_MANAGER_NAME);
	} catch (Throwable t) {
	      String err = t.getClass().getName() + " from ic.lookup(" +
		TX_MANAGER_NAME + ")";
	      log.log(Level.SEVERE,err,t);
	} finally {
	      if (ic != null) {
		try {
	  		// The context is closed only after the lookup, so the TransactionManager reference
	  		// stays usable through the field.
	  		ic.close();
		} catch (Throwable b) {}
	      }
	}
    }
}
