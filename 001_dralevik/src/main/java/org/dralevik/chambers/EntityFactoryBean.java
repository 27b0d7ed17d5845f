package org.dralevik.chambers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.PostActivate;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dralevik.monk.ClassMetaData;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkConfigurationException;
import org.dralevik.monk.MonkErrorHandler;
import org.dralevik.monk.MonkException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Session Bean capable of converting an XML
 * document into an EJB entity.  Designed to be 
 * flexible in the face of invalid documents, by 
 * sending invalid portions to error queues.<p>
 * 
 * See the rough javadoc comments on each.<p>
 *
 */
public class EntityFactoryBean implements SessionBean
{
	
	static final long serialVersionUID = 200501001L;
	
	@PostActivate
	public void reset() throws EJBException
	{
	}

	/**
	 * The actual factory. Doesn't work on its own, only updated after 
	 * the current blueprints are read.
	 */
	private Monk monk = null;

	/** 
	 * So you can say something like<pre>
	 * &lt;env-entry-name>blueprints-url&lt;/env-entry-name>
	 *   &lt;env-entry-type>java.lang.String&lt;/env-entry-type>
	 *   &lt;env-entry-value>/some/file.xml&lt;/env-entry-value>
	 * &lt;/env-entry></pre>
	 * in your application's deployment descriptor.
	 */
	private static final String BLUEPRINTS_URL_KEY =
		"java:comp/env/blueprints-url";

	private static final Logger log = Logger.getLogger(
			"org.dralevik.chambers");
	
	/**
	 * JNDI name of the connection factory for the exception queues.
	 */
	private static final String QUEUE_CONNECTION_FACTORY_NAME =
		"java:comp/env/jms/exception-queue-connection-factory";

	/**
	 * Connection factory used to reach the exception queues. 
	 */
	private QueueConnectionFactory exceptionQueueConnectionFactory;

	/**
	 * If a Monk is unable to assemble an EJB 3 entity, it 
	 * may happen that an exception queue is supplied to send
	 * the problem XML fragment. This will act as the map
	 * between EJB 3 Entity ClassMetaData, and their 
	 * corresponding exception queues.
	 */
	private Map exceptionDestinations = new HashMap();
	
	/**
	 * Session used to send messages to exception queues
	 */
	private QueueSession exceptionSession;

	/**
	 * Blueprints the monk is built from.
	 */
	private EBlueprints blueprints = null;
	
	private SessionContext context;
	
	/**
	 * Closes the given context, if any, and the exception session.
	 * 
	 * @param ic - the JNDI context to close, may be null
	 */
	private void closeResources(
			final InitialContext ic)
	{
		if (ic != null)
		{
			try {ic.close();}
			catch (final Throwable eatIt) {}
		}
		
		// The exception session is closed on every call, so a session set through the mutator
		// lasts only one conversion.
		if (exceptionSession != null)
		{
			try {exceptionSession.close();}
			catch (final Throwable eatIt) {}
		}
		
	}

	/**
	 * Canonical JavaBean accessor.
	 * @return the exception QueueConnectionFactory
	 */
	public QueueConnectionFactory getExceptionQueueConnectionFactory()
	{
		return exceptionQueueConnectionFactory;
	}


	/**
	 * Canonical JavaBean mutator.
	 * @param aExceptionQueueConnectionFactory - the exception queue connection factory
	 */
	public void setExceptionQueueConnectionFactory(
			final QueueConnectionFactory aExceptionQueueConnectionFactory)
	{
		this.exceptionQueueConnectionFactory = aExceptionQueueConnectionFactory;
	}
	
	/**
	 * Canonical JavaBean accessor
	 * @return the exceptionDestinations Map.
	 */
	public Map getExceptionDestinations()
	{
		return exceptionDestinations;
	}

	/**
	 * Canonical JavaBean mutator
	 * @param aExceptionDestinations
	 */
	public void setExceptionDestinations(final Map aExceptionDestinations)
	{
		exceptionDestinations = aExceptionDestinations;
	}

	/**
	 * Canonical JavaBean accessor
	 * @return the exceptionSession
	 */
	public QueueSession getExceptionSession()
	{
		return exceptionSession;
	}

	/**
	 * Canonical JavaBean mutator
	 * @param aExceptionSession - the queue session to use
	 */
	public void setExceptionSession(final QueueSession aExceptionSession)
	{
		exceptionSession = aExceptionSession;
	}
	
	/**
	 * Canonical JavaBean accessor
	 * @return the blueprints
	 */
	public Map getBlueprints()
	{
		return blueprints;
	}

	/**
	 * Canonical JavaBean mutator
	 * @param aBlueprints - new value for the blueprints
	 */
	public void setBlueprints(final EBlueprints aBlueprints)
	{
		blueprints = aBlueprints;
	}
	
	/**
	 * Converter.<p>
	 * 
	 * Returns the created object itself, if it is Serializable.<p>
	 * 
	 * @param inXMLString - the XML fragment to be analyzed and converted
	 * @throws EntityException - if the XML cannot be parsed or the monk is misconfigured
	 */
	public Serializable convertToFullEntity(final String inXMLString)
		throws EntityException
	{
		ByteArrayInputStream bs =  null;
		try
		{
			final DocumentBuilderFactory docBuilderFactory =
				DocumentBuilderFactory.newInstance();
			// refuse external entities and external DTDs in incoming documents
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// Trimming drops leading whitespace, which a parser would reject before an XML
			// declaration. The text reaches the parser as UTF-8, which it reads when no other
			// encoding is declared.
			bs = new ByteArrayInputStream(
	            inXMLString.trim().getBytes(StandardCharsets.UTF_8));
			final DocumentBuilder docBuilder =
				docBuilderFactory.newDocumentBuilder();
			docBuilder.setErrorHandler(
					new MonkErrorHandler());
			final Document doc = docBuilder.parse(bs);
			// The stream is closed right after parsing; the finally block closes it again, which a
			// ByteArrayInputStream tolerates.
			if (bs != null)
			{
				try {bs.close();}
				catch (final Throwable eatIt) {}
			}
			// Normalizing merges adjacent text nodes, so the monk sees one text node per run of
			// text.
			doc.getDocumentElement().normalize();
			
			// A null answer would make answer.getClass() throw, and the inner catch turns that
			// into a logged null return.
			final Object answer = this.monk.create(
					doc);
			try
			{
				Serializable serializableAnswer = null;
				// Unlike convertToEntity, this hands back the whole created object, not its
				// primary key.
				if (answer instanceof Serializable)
				{
					serializableAnswer = (Serializable)answer;
					closeResources(null);
					return serializableAnswer;
				}
				else
				{
					final String err = answer.getClass().getName() +
					" is not serializable, therefore cannot return it.";
					log.log(Level.SEVERE,err);
					return null;
				}

			}
			catch (final Throwable somethingAwful)
			{
				final String err = somethingAwful.getClass().getName() +
					"when converting to an entity";
				log.log(Level.SEVERE,err,
						somethingAwful);
				closeResources(null);
				return null;
			}
			
		}
		catch (final ParserConfigurationException PCE)
		{
			final String err =
				"ParserConfigurationException when converting to an entity";
			log.log(Level.SEVERE,err,PCE);
			closeResources(null);
			throw new EntityException(err,PCE);
		}
		catch (final SAXException saxE)
		{
			final String err =
				"SAXException when converting to an entity";
			log.log(Level.SEVERE,err,saxE);
			closeResources(null);
			throw new EntityException(err,saxE);			
		}
		catch (final java.io.IOException ioe)
		{
			final String err =
				"IOException when converting to an entity";
			log.log(Level.SEVERE,err,ioe);
			closeResources(null);
			throw new EntityException(err,ioe);			
		}
		catch (final MonkConfigurationException ofce)
		{
			final String err =
				"MonkConfigurationException when converting to an entity";
			log.log(Level.SEVERE,err,ofce);
			closeResources(null);
			throw new EntityException(err,ofce);
		}
		catch (final MonkException OFE)
		{
			log.log(Level.SEVERE,
					"caught a MonkException, analyzing it for useful info ",
					OFE);
			// A MonkException with metadata is answered with null, not an exception, whether or
			// not a queue exists for that metadata.
			final ClassMetaData offendingMetaData =
				OFE.getClassMetaData();
			if (offendingMetaData != null)
			{
				final String errantNode =
					OFE.getErrantNode();
				if (errantNode != null)
				{
					// The map is keyed by ClassMetaData, so lookup depends on that type's equals
					// and hashCode.
					final Queue exceptionDestination =
						(Queue)exceptionDestinations.get(
								offendingMetaData);
					if (exceptionDestination != null)
					{
						// A JMS failure here surfaces as an EntityException from this catch block;
						// the finally block still runs.
						sendExceptionToQueue(
								errantNode,
								exceptionDestination);
					}
				}
				closeResources(null);
				return null;
			}
			else
			{
				final String err =
					"MonkException, and no error queue was defined";
				log.log(Level.SEVERE,
						err,OFE);
				closeResources(null);
				return null;
			}
		}
		catch (final Throwable ultimate)
		{
			final String err = ultimate.getClass().getName() +
				"when trying to convert to an entity";
			log.log(Level.SEVERE,err,
					ultimate);
			closeResources(null);
			return null;
		}
		finally
		{
			if (bs != null)
			{
				try {bs.close();}
				catch (final Throwable eatIt) {}
			}
			
		}
	}
	
	/**
	 * Converter.<p>
	 * 
	 * Constructs a JavaBean separating out the
	 * XML inXMLString, and sending any erroneous
	 * portions along.<p>
	 * 
	 * @param inXMLString - the XML fragment to be analyzed and converted
	 * @throws EntityException - if the XML cannot be parsed or the monk is misconfigured
	 */
	public Serializable convertToEntity(final String inXMLString)
		throws EntityException
	{
		ByteArrayInputStream is =  null;
		try
		{
			final DocumentBuilderFactory docBuilderFactory =
				DocumentBuilderFactory.newInstance();
			// refuse external entities and external DTDs in incoming documents
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			is = new ByteArrayInputStream(
	            inXMLString.getBytes(StandardCharsets.UTF_8));
			final DocumentBuilder docBuilder =
				docBuilderFactory.newDocumentBuilder();
			docBuilder.setErrorHandler(
					new MonkErrorHandler());
			final Document doc = docBuilder.parse(is);
			if (is != null)
			{
				try {is.close();}
				catch (final Throwable eatIt) {}
			}
			doc.getDocumentElement().normalize();
			
			final Object answer = this.monk.create(
					doc);
			try
			{
				// For entities this yields the primary key, not the object; collections are
				// converted element by element.
				final Serializable serializableAnswer =
					(convertReturnValue(answer));
				closeResources(null);
				return serializableAnswer;

			}
			catch (final NotSerializableException notCerealEyesAble)
			{
				final String err = "Created an non-Serializable " +
					"object, returning null";
				log.log(Level.SEVERE,err,notCerealEyesAble);
				closeResources(null);
				return null;
			}
			
		}
		catch (final ParserConfigurationException PCE)
		{
			final String err =
				"ParserConfigurationException when converting to an entity";
			log.log(Level.SEVERE,err,PCE);
			closeResources(null);
			throw new EntityException(err,PCE);
		}
		catch (final SAXException saxE)
		{
			final String err =
				"SAXException when converting to an entity";
			log.log(Level.SEVERE,err,saxE);
			closeResources(null);
			throw new EntityException(err,saxE);			
		}
		catch (final java.io.IOException ioe)
		{
			final String err =
				"IOException when converting to an entity";
			log.log(Level.SEVERE,err,ioe);
			closeResources(null);
			throw new EntityException(err,ioe);			
		}
		catch (final MonkConfigurationException ofce)
		{
			final String err =
				"MonkConfigurationException when converting to an entity";
			log.log(Level.SEVERE,err,ofce);
			closeResources(null);
			throw new EntityException(err,ofce);
		}
		catch (final MonkException OFE)
		{
			log.log(Level.SEVERE,
					"MonkException when trying to create an entity,"+
					"analyzing exception for useful data",OFE);
			final ClassMetaData offendingMetaData =
				OFE.getClassMetaData();
			if (offendingMetaData != null)
			{
				final String errantNode =
					OFE.getErrantNode();
				if (errantNode != null)
				{
					final Queue exceptionDestination =
						(Queue)exceptionDestinations.get(
								offendingMetaData);
					if (exceptionDestination != null)
					{
						sendExceptionToQueue(
								errantNode,
								exceptionDestination);
					}
				}
				closeResources(null);
				return null;
			}
			else
			{
				final String err =
					"MonkException, and no error queue was defined";
				log.log(Level.SEVERE,
						err,OFE);
				
				closeResources(null);
				return null;
			}
		}
		catch (final Throwable ultimate)
		{
			final String err = ultimate.getClass().getName() +
				"when trying to create an entity";
			log.log(Level.SEVERE,err,
					ultimate);
			
			closeResources(null);
			return null;
		}
		finally
		{
			if (is != null)
			{
				try {is.close();}
				catch (final Throwable eatIt) {}
			}
		}
	}

	
	
	public void ejbActivate()
			throws EJBException, RemoteException
	{
		EntityFactoryBean.log.log(Level.INFO,
				"in EntityFactoryBean.ejbActivate");
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		EntityFactoryBean.log.log(
				Level.INFO,
				"in EntityFactoryBean.ejbPassivate");
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
		EntityFactoryBean.log.log(
				Level.INFO,
				"in EntityFactoryBean.ejbRemove");
	}

	/**
	 * Looks up the exception queue connection factory in JNDI.<p>
	 */
	public void setSessionContext(final SessionContext sessioncontext)
			throws EJBException, RemoteException
	{
		InitialContext ic = null;
		QueueConnectionFactory qFactory =
			null;
		
		try
		{
			ic =
				new InitialContext();
		}
		catch (final NamingException ne)
		{
			final String err = "NamingException when trying to get an initial context";
			log.log(Level.SEVERE,err,
					ne);
			throw new EJBException(
					"EntityFactory:sesSessionContext:caught a NamingException " +
					"in initialization:  " + ne);
		}
		try
		{
			// A missing factory is only logged; sendExceptionToQueue would later fail with a null
			// factory.
			qFactory =
				(QueueConnectionFactory)ic.lookup(
						QUEUE_CONNECTION_FACTORY_NAME);
			setExceptionQueueConnectionFactory(
					qFactory);
		}
		catch (final NamingException ex)
		{
			final String warn = "Unable to obtain queue connection factory";
			log.log(Level.SEVERE,warn,ex);
		}
		finally
		{
			if (ic != null)
			{
				try
				{
					ic.close();
				}
				catch (final Throwable eatIt)
				{
			
				}
			}
		}
		// The context was already closed in the finally block; closing it twice is tolerated
		// because errors are swallowed.
		closeResources(
				ic);				
	}
	
	/**
	 * Builds the blueprints from the given stream.<p>
	 * 
	 * @param inputSource
	 * @throws MonkException
	 */
	private void readBlueprints(
			final InputStream inputSource)
		throws MonkException
	{
		this.blueprints = EBlueprints.buildEBlueprints(
				inputSource);
	}

	/**
	 * Reads the blueprints and builds the monk from them.<p>
	 * 
	 * @param blueprintsStream - contains the parameter for the EBlueprints
	 * @throws javax.ejb.CreateException - if the Monk cannot be constructed
	 */
	public void ejbCreate(
			final InputStream blueprintsStream)
			throws CreateException
	{
		try
		{
			readBlueprints(
					blueprintsStream);
			// The monk is built from the blueprints just read, so readBlueprints must run first.
			this.monk = Monk.createMonk(
					this.getBlueprints());
		}
		catch (final MonkException ex)
		{
			final String fatal = "MonkException when configuring blueprints";
			log.log(Level.SEVERE,fatal,
					ex);
			throw new CreateException(
					fatal + ":" + ex);
		}
	}

	/**
	 * Makes for an EBlueprints from the file named blueprintsURL.
	 */
	public void ejbCreate(final String blueprintsURL)
			throws CreateException
	{
		try
		{
			// The name is opened as a local file path, not as a URL, and the stream is never
			// closed here.
			final InputStream entityBlueprintsStream =
				new FileInputStream(
						blueprintsURL);
			readBlueprints(
					entityBlueprintsStream);
			this.monk = Monk.createMonk(
					this.getBlueprints());
		}
		catch (final IOException ioe)
		{
			final String fatal = "Unable to open a file named " + blueprintsURL;
			log.log(Level.SEVERE,fatal,ioe);
			throw new CreateException(fatal);
		}
		catch (final MonkException ex)
		{
			final String fatal = "MonkException when configuring blueprints";
			log.log(Level.SEVERE,fatal,
					ex);
			throw new CreateException(
					fatal + ":" + ex);
		}
	}

	/**
	 * Send a String-ified XML fragment to some destination.<p>
	 * 
	 * @param inErrantNode - a broken XML fragment to send to a queue
	 * @param inExceptionQueue - the queue
	 * @throws EntityException - if the message cannot be sent
	 */
	private void sendExceptionToQueue(
			String inErrantNode,
			final Queue inExceptionQueue) throws EntityException
	{
		QueueConnection qConn =  null;
		QueueSession qSession =  null;
		ObjectMessage msg =  null;
		QueueSender sender =  null;
		
		try
		{
			qConn = getExceptionQueueConnectionFactory().createQueueConnection();
			// A transacted session: the send takes effect only on commit, and the acknowledge mode
			// is ignored.
			qSession = qConn.createQueueSession(
					true,
					QueueSession.AUTO_ACKNOWLEDGE);
			msg = qSession.createObjectMessage(
					inErrantNode);
			sender = qSession.createSender(
					inExceptionQueue);
			sender.send(msg);
		}
		catch (final JMSException ex)
		{
			final String err = "JMSException when trying to forward to error queue";
			log.log(Level.SEVERE,err,ex);
			final EntityException couldNotSend =
				new EntityException(
						"EntityFactory:sendExceptionToQueue:JMSException:" + ex,
						ex);
			throw couldNotSend;
		}
		finally
		{
			// Closed in reverse order of creation: sender, session, connection.
			if (null != sender)
			{
				try {sender.close();}
				catch (final Throwable eatIt) {}
			}
			if (null != qSession)
			{
				try {qSession.close();}
				catch (final Throwable eatIt) {}
			}
			if (null != qConn)
			{
				try {qConn.close();}
				catch (final Throwable eatIt) {}
			}
		}
	}
	
	/**
	 * Checks for serializable-ity and PK-ability.<p>
	 * Recursion style.<p>
	 * 
	 * @param inObject
	 * @return a Serializable PK
	 * @throws NotSerializableException if this cannot be done
	 */
	private Serializable convertReturnValue(
			final Object inObject) throws NotSerializableException
	{
		if (inObject == null)
		{
			return (Serializable)null;
		}
		// Local and remote EJB objects yield their primary keys rather than themselves.
		if (inObject instanceof EJBLocalObject)
		{
			final EJBLocalObject ejbLocal = (EJBLocalObject)inObject;
			final Object pk = ejbLocal.getPrimaryKey();
			if (pk instanceof Serializable)
			{
				return (Serializable)pk;
			}
			throw new NotSerializableException(
					"EntityFactory:convertReturnValue:" + inObject.getClass().getName() +
					"'s PK is not Serializable");
		}
		else if (inObject instanceof EJBObject)
		{
			final EJBObject ejbObject = (EJBObject)inObject;
			try
			{
				final Object pk = ejbObject.getPrimaryKey();
				if (pk instanceof Serializable)
				{
					return (Serializable)pk;
				}
				throw new NotSerializableException(inObject.getClass().getName() + 
						"'s PK is not Serializable");
			}
			catch (final RemoteException ex)
			{
				throw new NotSerializableException(
						"EntityFactory:convertReturnValue:" + inObject.getClass().getName()
						+ ":RemoteException trying to access PK");
			}
		}
		else if (inObject.getClass().isAnnotationPresent(Entity.class))
		{
			Serializable pk;
			try {
				pk = (Serializable)getPKValue(inObject);
				return pk;
			} catch (Throwable t) {
				String err = t.getClass().getName() +
					" when trying to " +
					"get primary key for an EJB 3 entity";
				log.log(Level.SEVERE,err,t);
				return null;
			}
		}
		else if (!(inObject instanceof Collection) && inObject instanceof Serializable)
		{
			return (Serializable)inObject;
		}
		else if (inObject instanceof Collection)
		{
			Collection rawCollection = (Collection)inObject;
			Collection serializableCollection =
				new ArrayList(
						rawCollection.size());
			// Null elements stay as null entries, and each element is converted recursively.
			for (Iterator tIterIsBetter = rawCollection.iterator();
				 tIterIsBetter.hasNext();)
			{
				Object rawOne = tIterIsBetter.next();
				Serializable serializableVersion =
					convertReturnValue(
							rawOne);
				serializableCollection.add(
						serializableVersion);
				
			}
			return (Serializable)serializableCollection;
		}
		throw new NotSerializableException(
				"EntityFactory:convertReturnValue:" + inObject.getClass().getName() +
				" is not serializable");
	}

	/**
	 * Finds the field annotated with Id and reads it through its getter.
	 * @return the primary key value, or null if none is found
	 */
	private static Object getPKValue(Object obj)
    {
        Field pkField = null;
        // get class & superclass fields
        for (Class clazz = obj.getClass();
           clazz != Object.class;
           clazz = clazz.getSuperclass())
        {
           for (Field f : clazz.getDeclaredFields())
           {
               if (f.isAnnotationPresent(Id.class))
               {
            	   pkField = f;
                   // This break leaves only the inner loop.
                   break;
               }
           }
        }
        Object pkVal = null;
        if (pkField != null) {
        	try {
        		pkVal = getFieldValueFromGetter(obj, pkField);
        	} catch (Throwable e) {
        		String err = e.getClass().getName()
        		+ "when trying to get EJB 3 PK Value";
        		log.log(Level.SEVERE,err,e);
        		return null;
        	}
        }
        return pkVal; 
    }
	
	/**
	 * Fails on an empty or null string; for example "id" becomes "Id", giving getter name "getId".
	 */
	public static String capitalize(String orig) {
		StringBuilder capStr = new StringBuilder();
		capStr.append(Character.
						toUpperCase(orig.charAt(0))
				);
		capStr.append(orig.substring(1));
		return capStr.toString();
	}
	
	private static Object getFieldValueFromGetter(Object obj, Field field)
	{
		Method getterMethod = null;
		String methodName =
			"get" + capitalize(field.getName());
		// As with the field search, the getter found highest in the hierarchy is used;
		// getDeclaredMethod failures are ignored.
		for (Class clazz = obj.getClass();
	           clazz != Object.class;
	           clazz = clazz.getSuperclass())
		{
	        try
	        {
	            getterMethod =  clazz.
	                getDeclaredMethod(
	                		methodName
	                );
	        } catch (Exception e)
	        {	       
	        	;
	        }
		}
        if  (getterMethod != null) {
            try
            {	
            	// A non-public getter fails here with IllegalAccessException, which is logged and
            	// answered with null.
            	Object result = getterMethod.invoke( obj );
            	return result;
            } catch (InvocationTargetException e)
            {	            	
            	// The getter's own exception is logged rather than its reflective wrapper.
            	Throwable cause =
            		e.getCause() == null ? e
            				: e.getCause();
        		String err =
        			cause.getClass().getName() +
        			" from method " + getterMethod.getName();
				log.log(Level.SEVERE,err,cause);
    			return null;
            } catch (Throwable e)
            {	            	
        		String err =
        			e.getClass().getName() +
        			" from method " + getterMethod.getName();
				log.log(Level.SEVERE,err,e);
    			return null;
            }
        }
 
        return null;
	}

	/**
	 * Runs an EJB-QL query over the entities of the local home named by ejb/home-interface-name.
	 */
	public Collection dynaQuery(final String query) throws EntityException
	{
		try
		{
			return new DynaQueryRetriever().dynaQuery(query);
		}
		catch (final RetrieverException ex)
		{
			throw new EntityException("dynaQuery failed: " + query, ex);
		}
	}

	/**
	 * Liveness check.
	 * @return true
	 */
	public boolean ping()
	{
		return true;
	}

}
