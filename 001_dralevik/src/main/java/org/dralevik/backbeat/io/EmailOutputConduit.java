/*
 * Sends data as an email through a mail session from the container, with sender, subject, optional
 * cc list and a fixed body prefix all read once from JNDI by the constructor. Recipients come from
 * a no-argument getter invoked reflectively. When a static to-addr entry exists, that is this
 * class's own getToAddrList. Otherwise it is a configured method on a configured class, invoked on
 * each data object. writeData and forwardData both hand off to sendEmail, which builds a
 * MimeMessage whose content depends on the data's runtime type, sends it and returns it.
 */
package org.dralevik.backbeat.io;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

public class EmailOutputConduit implements OutputConduit, ForwardConduit
{

	  //reference id's for retrieving data from JDNI
	  private static final String MAIL_SESSION_KEY = "java:comp/env/email-session-ref";
	  /**
	   * Environment entry names. The mail session, from address and subject are required, as is
	   * either the to-addr entry or both getter entries; cc and body are optional.
	   */
	  private static final String FROM_ADDR_KEY = "java:comp/env/from-addr";
	  private static final String TO_ADDR_KEY = "java:comp/env/to-addr";
	  private static final String TO_ADDR_GETTER_METHOD_KEY = "java:comp/env/to-addr-getter-method";
	  private static final String CC_ADDR_KEY = "java:comp/env/cc-addr";
	  private static final String SUBJECT_LINE_KEY = "java:comp/env/subject-line";
	  private static final String MESSAGE_BODY_KEY = "java:comp/env/message-body";

	  private String fromAddr;
	  /**
	   * Holds the static to-addr value at first, then whatever the last getToAddress call
	   * returned, since sendEmail overwrites it before each send.
	   */
	  private String toAddrList;
	  /**
	   * Defaults to the empty string when cc-addr is absent, which sendEmail reads as no cc
	   * recipients.
	   */
	  private String ccAddrList;
	  private String subject;
	  /**
	   * Text placed before each message's content; after construction it always ends with two
	   * newlines, so an absent entry leaves just those.
	   */
	  private String msgBody;

	  private static final String TO_ADDR_GETTER_TARGET_KEY =
		"java:comp/env/to-addr-getter-target";

	  private static Logger log = Logger.getLogger("org.dralevik.backbeat.io");

	  private Session mailSession = null;

	  /**
	   * Resolved once in the constructor and invoked on each send; getterTargetClass decides
	   * whether the target is this conduit or the data object.
	   */
	  private Method toAddrGetter = null;
	  private Class getterTargetClass = null;

	  /**
	   * constructor -- gets bunch of stuff from JNDI and grabs the method with which to
				      determine the 'to' field.
	   * @throws org.dralevik.backbeat.BackBeatException
	   */


	  public EmailOutputConduit() throws BackBeatException
	  {

		  // Lookups run in a fixed order, and the first required entry that is missing aborts
		  // construction with a BackBeatException that carries the naming failure.
		  InitialContext ic = null;
		  //first get access to JNDI, bail on huge error if fail
		  try
		  {
			  ic = new InitialContext();
		  }
		  catch(NamingException ne)
		  {
			  String fatal =
				  "Unable to obtain JNDI InitialContext(is the App Server running?)";
			  log.log(Level.SEVERE, fatal, ne);
			  throw new BackBeatException(fatal, ne);
		  }
		  //try to get the mail session object from JNDI
		  try
		  {
			  // The lookup result is cast directly to a javax.mail Session, so the entry must
			  // resolve to one.
			  mailSession = (Session) ic.lookup(MAIL_SESSION_KEY);
		  }
		  catch(NamingException ne)
		  {
			  String err = "unable to find mail session " + MAIL_SESSION_KEY + " in JNDI.";
			   log.log(Level.SEVERE, err, ne);
			  throw new BackBeatException(err, ne);
		  }

		  //now load the from address, configuration fails without it
		  String getterTargetClassName = null;
		  String toAddrGetterMethodName = null;
		  String err = null;
		  try
		  {
			  fromAddr = (String) ic.lookup(FROM_ADDR_KEY);
		  }
		  catch(NamingException ne)
		  {
			  err = FROM_ADDR_KEY + " not found in JNDI:";
			  log.log(Level.SEVERE, err, ne);
			  throw new BackBeatException(err, ne);
		  }
		  //now try to load the static toAddr, if this isnt available, use a
		  // configured getter method on a configured target class instead
		  try
		  {
			  // A static to-addr entry points the getter at this class's own getToAddrList, so
			  // every message goes to that fixed list.
			  toAddrList = (String) ic.lookup(TO_ADDR_KEY);
			  getterTargetClass = getClass();
			  getterTargetClassName = getterTargetClass.getName();
			  toAddrGetterMethodName = "getToAddrList";
		  }
		  catch(NamingException ne)
		  {
			  String info =
				  TO_ADDR_KEY + " not found in JNDI, trying " + TO_ADDR_GETTER_METHOD_KEY;
			  log.info(info);
			  try
			  {
				  // Without a static list, both a getter method name and a target class name must
				  // be configured; either one missing is fatal.
				  toAddrGetterMethodName =
					  (String) ic.lookup(TO_ADDR_GETTER_METHOD_KEY);

			  }
			  catch(NamingException noGetter)
			  {
				  err =
					  "Neither " + TO_ADDR_KEY + " nor " + TO_ADDR_GETTER_METHOD_KEY +
					  " specified";
				  log.log(Level.SEVERE, err, noGetter);
				  throw new BackBeatException(err, noGetter);
			  }
			  try
			  {

				  //now try to get the class being used
				  getterTargetClassName = (String) ic.lookup(TO_ADDR_GETTER_TARGET_KEY);
			  }
			  catch(NamingException noTargetClass)
			  {
			   err = TO_ADDR_GETTER_TARGET_KEY + " not found in JNDI";
			   log.log(Level.SEVERE, err, noTargetClass);
			   throw new BackBeatException(err, noTargetClass);
			  }
		  }
		  // Both branches end here, so the static case also resolves its own class name through
		  // Class.forName.
		  try
		  {

		   //we got a getterTargetClassName, so now try to load that class
		   setGetterTargetClass(Class.forName(getterTargetClassName));

		  }
		  catch(ClassNotFoundException ex)
		  {
		   String fatal = "Unable to load Class " + getterTargetClassName;
		   log.log(Level.SEVERE, fatal, ex);
		   throw new BackBeatException(fatal, ex);
		  }
		  //now setup the getter with the getterTargetClass and the method name
		  try { setToAddrGetter(
			  getGetterTargetClass().getMethod(toAddrGetterMethodName, (Class[])null));
		  }
		  catch(SecurityException ex1)
		  {
		   String fatal = "SecurityException when getting 'to address' method " + toAddrGetterMethodName;
		   log.log(Level.SEVERE, fatal, ex1);
		   throw new BackBeatException(fatal, ex1);
		  }
		  catch(NoSuchMethodException ex1)
		  {
		   // A configured getter that is not a public no-argument method, inherited ones included,
		   // fails construction here instead of on the first send.
		   String fatal = "NoSuchMethodException when getting 'to address' method " + toAddrGetterMethodName;
		   log.log(Level.SEVERE, fatal, ex1);
		   throw new BackBeatException(fatal, ex1);
		  }
			  //now get cc-addr
			  try
			  {
				  ccAddrList = (String) ic.lookup(CC_ADDR_KEY);
			  }
			  catch(NamingException ne)
			  {
				  err = CC_ADDR_KEY + " not found in JNDI:";
				  log.warning(err);
				  // The empty string is what sendEmail treats as no cc recipients.
				  ccAddrList = "";
			  }
		      //now grab the subject line
		      try
		      {
		       // Unlike cc and body, a missing subject is fatal.
		       subject = (String) ic.lookup(SUBJECT_LINE_KEY);
		      }
		      catch(NamingException ne)
		      {
		       err = SUBJECT_LINE_KEY + " not found in JNDI:";
		       log.log(Level.SEVERE, err, ne);
		       throw new BackBeatException(err, ne);
		      }
			  try
			  {
				  msgBody = (String) ic.lookup(MESSAGE_BODY_KEY);
			  }
			  catch(NamingException ne)
			  {
			   log.warning("no MESSAGE-BODY found");
			  }
			  // Covers a missing entry and a null binding alike; without it the concatenation
			  // below would yield the text "null" followed by the newlines.
			  if(msgBody == null)
			  {
			   msgBody = "";
			  }
		  // The two newlines separate the configured body from the data text in String and Email
		  // sends; in a File send the prefix is the whole text part.
		  msgBody += "\n\n";
	  }

	  public String getFromAddr()
	  {
		  return fromAddr;
	  }

	  public void setFromAddr(String aFromAddr)
	  {
		  fromAddr = aFromAddr;
	  }

	  public String getToAddrList()
	  {
		  return toAddrList;
	  }

	  public void setToAddrList(String aToAddrList)
	  {
	   toAddrList = aToAddrList;
	  }

	  public Session getMailSession()
	  {
		  return mailSession;
	  }

	  public void setMailSession(Session aMailSession)
	  {
		  mailSession = aMailSession;

	  }

	  public Method getToAddrGetter()
	  {
		  return toAddrGetter;
	  }
	  public void setToAddrGetter(Method aToAddrGetter)
	  {
		  toAddrGetter = aToAddrGetter;
	  }

	  public Class getGetterTargetClass()
	  {
		  return getterTargetClass;
	  }
	  public void setGetterTargetClass(Class aGetterTargetClass)
	  {
		  getterTargetClass = aGetterTargetClass;

	  }

		/**
		* @see org.dralevik.backbeat.io.OutputConduit#writeData(Object)
		*/
		public Object writeData(Object data) throws BackBeatException
		{
		  // sendEmail never returns null, so an ActiveDataPortal using this as its output conduit
		  // returns the sent message without consulting its input conduit.
		  return sendEmail(data);
		}


		/**
		* @see org.dralevik.backbeat.io.ForwardConduit#forwardData( Object )
		*/
		public Object forwardData( Object data ) throws BackBeatException
		{
		  // Same behavior as writeData; both interfaces share one send path.
		  return sendEmail(data);
	    }


	  /**
	  * takes data and determines whether its a String, File, Multipart or Email. sends using this data
	  *  if none of the above, throws a BackBeatException
	  * @param data the generic Object whose type is enumerated above
	  * @throws org.dralevik.backbeat.BackBeatException
	  * @return the sent MimeMessage
	  */

	  public Object sendEmail( Object data ) throws BackBeatException
          {


		  // A null payload is rejected before any message is built, leaving toAddrList unchanged.
		  if(data == null)
		  {
			  String err = "Received a null data object";
			  log.log(Level.SEVERE, err);
			  throw new BackBeatException(err);
		  }
			  //build the MimeMessage
		  String err = null;
		  MimeMessage mailMsg = null;
		  // Each call builds a fresh message on the session obtained by the constructor.
		  mailMsg = new MimeMessage(mailSession);

		  try
		  {

			  // A from address that fails to parse raises a MessagingException subclass, which is
			  // wrapped here.
			  mailMsg.setFrom(new InternetAddress(getFromAddr()));
		  }
		  catch(MessagingException ex)
		  {
		   err = "MessagingException";
		   log.log(Level.SEVERE, err, ex);
		   throw new BackBeatException(err, ex);
		  }
				  //figure out the to-addrs dynamically by invoking the configured toAddrGetter
			  setToAddrList(getToAddress(data));
			  // toAddrList was just overwritten from the getter, and a comma means several
			  // recipients. Example: "first, second" gives the tokens "first" and " second", which
			  // are trimmed into two TO addresses.
			  if(toAddrList.indexOf(",") != -1)
			  {
				  StringTokenizer st = new StringTokenizer(toAddrList, ",");
				  String toAddr = null;
				  // StringTokenizer skips empty tokens, so a doubled or trailing comma adds no
				  // recipient.
				  while(st.hasMoreTokens())
				  {
					  toAddr = st.nextToken();
					  toAddr = toAddr.trim();
					  try
					  {
						  mailMsg.addRecipient(
							  Message.RecipientType.TO, new InternetAddress(toAddr));
					  }
					  catch(MessagingException ex)
					  {
						  err = "MessagingException";
						  log.log(Level.SEVERE, err);
						  throw new BackBeatException(err, ex);
					  }
				  }
			  }
			  else
			  {
				  // A list with no comma is parsed whole, without trimming.
				  try
				  {
					  mailMsg.addRecipient(
						  Message.RecipientType.TO, new InternetAddress(toAddrList));
				  }
				  catch(MessagingException ex)
				  {
					  err = "MessagingException";
					  log.log(Level.SEVERE, err, ex);
					  throw new BackBeatException(err, ex);
				  }
			  }
			  // Null or empty means no CC header at all.
			  if(ccAddrList == null || ccAddrList.equals(""))
			  {
				  //dont bother adding cc field
			  }
			  else if(ccAddrList.indexOf(",") != -1)
			  {
				  // Split and trimmed the same way as the TO list.
				  StringTokenizer st = new StringTokenizer(ccAddrList, ",");
				  String ccAddr = null;
				  while(st.hasMoreTokens())
				  {
					  ccAddr = st.nextToken();
					  ccAddr = ccAddr.trim();
					  try
					  {
						  mailMsg.addRecipient(
							  Message.RecipientType.CC, new InternetAddress(ccAddr));
					  }
					  catch(MessagingException ex)
					  {
						  err = "MessagingException";
						  log.log(Level.SEVERE, err, ex);
						  throw new BackBeatException(err, ex);
					  }
				  }
			  }
			  else
			  {
				  try
				  {
					  if(!(ccAddrList == null || ccAddrList.equals("")))
					  {
						  mailMsg.addRecipient(
							  Message.RecipientType.CC, new InternetAddress(ccAddrList));
					  }
				  }
				  catch(MessagingException ex)
				  {
				   log.log(Level.SEVERE, "MessagingException", ex);
				   throw new BackBeatException("MessagingException", ex);
				  }
			  }
		  // The subject is the same configured line for every message.
		  try { mailMsg.setSubject(subject); }
		  catch(MessagingException ex)
		  {
		   log.log(Level.SEVERE, "MessagingException", ex);
		   throw new BackBeatException("MessagingException", ex);
		  }
		  // Stamped when the message is built, just before sending.
		  try { mailMsg.setSentDate(new Date()); }
		  catch(MessagingException ex)
		  {
		   log.log(Level.SEVERE, "MessagingException", ex);
		   throw new BackBeatException("MessagingException", ex);
		  }
		  // Content is chosen by the payload's runtime type, checked in the order String, File,
		  // Multipart, Email; any other type fails before sending.
		  if(data instanceof String)
		  {
			  err =
				  "sending email with text message:  " + data + " (via email) to " +
				  toAddrList;
			  log.info(err);
			  // Example: with "Hi" configured as the body, data "x" gives the text "Hi\n\nx".
			  try { mailMsg.setContent(msgBody + data, "text/plain"); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
		  }
		  else if(data instanceof File)
		  {
			  err =
				  "sending file " + ((File) data).getName() + " (via email) to " +
				  toAddrList;
			  log.info(err);
			  File file = (File) data;
			  // A File becomes a two-part message: the configured prefix as text, then the file
			  // attached under its own name.
			  Multipart multipart = new MimeMultipart();
			  BodyPart messageBodyPart = new MimeBodyPart();
			  try { messageBodyPart.setText(msgBody); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
			  try { multipart.addBodyPart(messageBodyPart); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
			  messageBodyPart = new MimeBodyPart();
			  FileDataSource source = new FileDataSource(file);
			  try { messageBodyPart.setDataHandler(new DataHandler(source)); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
			  try { messageBodyPart.setFileName(file.getName()); }
			  catch (MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
			  try { multipart.addBodyPart(messageBodyPart); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }

			  try { mailMsg.setContent(multipart); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }

		  }
		  else if(data instanceof Multipart)
		  {
			  err = "Sending email with multipart message: (via email) to " + toAddrList;
			  log.info(err);
			  // A Multipart built by the caller is used as-is, so the configured prefix is not
			  // added.
			  try { mailMsg.setContent((Multipart) data); }
			  catch(MessagingException ex)
			  {
			   log.log(Level.SEVERE, "MessagingException", ex);
			   throw new BackBeatException(err, ex);
			  }
		  }
			  else if( data instanceof Email) {
				  Email email = (Email) data;
				  // Only the Email's body is read here; recipients come solely from getToAddress.
				  try { mailMsg.setContent(msgBody + email.getBody(), "text/plain"); }
				  catch(MessagingException ex) {
					  log.log( Level.SEVERE, "MessagingException", ex );
					  throw new BackBeatException( err, ex );
				  }
			  }
		  else
		  {
			  // Unsupported types fail after the headers are set but before anything is sent.
			  err =
				  "Expected a String, File or a Multipart, but received a " + data.getClass()
					.getName();
			  log.log(Level.SEVERE, err);
			  throw new BackBeatException(err);
		  }
		  try
		  {
			  // Transport.send uses the session the message was created with and saves changes
			  // before delivery.
			  Transport.send(mailMsg);
		  }
		  catch(MessagingException ex)
		  {
		   log.log(Level.SEVERE, "MessagingException", ex);
		   throw new BackBeatException(err, ex);
		  }

		  // The returned message is the one just sent, never null.
		  return mailMsg;
	  }
	  /**
	   * returns a String content of the to address using the method
	   * determined during the initialization of this Object by invoking toAddrGetter
	   * @param inTargetObject the Object on which to invoke the getter
	   * @throws org.dralevik.backbeat.BackBeatException
	   */

	  private String getToAddress(Object inTargetObject) throws BackBeatException
	  {
		  // With a static to-addr, the getter class is this class, so getToAddrList runs on this
		  // conduit and returns the fixed list. Otherwise the configured getter runs on the
		  // payload, which must be an instance of the target class or invoke throws
		  // IllegalArgumentException.
		  Object target = null;
		  //two possible targets:  the conduit itself, e.g., using static jndi entry
		  // or the data object passed in, on which the configured getter is invoked
		  if(getGetterTargetClass().equals(getClass()))
		  {
			  target = this;
		  }
		  else
		  {
			  target = inTargetObject;
		  }
		  try
		  {
			  Object answer = getToAddrGetter().invoke(target, (Object[])null);
			  // Any return value is turned into text with toString, so a getter may return a type
			  // other than String.
			  return answer.toString();
		  }
		  catch(InvocationTargetException ex)
		  {
		   String err =
			   "InvocationTargetException when invoking " + target.getClass().getName() +
			   "." + getToAddrGetter().getDeclaringClass().getName();
		   // The getter's own exception is logged as the cause, while the BackBeatException thrown
		   // keeps the InvocationTargetException.
		   Throwable cause = ex.getCause();
		   log.log(Level.SEVERE, err, cause);
		   throw new BackBeatException(err, ex);
		  }
		  catch(IllegalArgumentException ex)
		  {
		   String err =
			   "IllegalArgumentException when invoking " + target.getClass().getName() +
			   "." + getToAddrGetter().getDeclaringClass().getName();
		   log.log(Level.SEVERE, err, ex);
		   throw new BackBeatException(err, ex);
		  }
		  catch(IllegalAccessException ex)
		  {
		   String err =
			   "IllegalAccessException when invoking " + target.getClass().getName() +
			   "." + getToAddrGetter().getDeclaringClass().getName();
		   log.log(Level.SEVERE, err, ex);
		   throw new BackBeatException(err, ex);
		  }
	  }
                }
