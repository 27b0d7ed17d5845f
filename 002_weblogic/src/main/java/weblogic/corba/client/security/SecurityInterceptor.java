package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 * Client interceptor that sends the current thread's subject as a CSI service context (id 15).
 * When the server sets up a stateful context, it records the context id so later requests can send
 * only a short in-context message.
 */
public final class SecurityInterceptor extends LocalObject implements ClientRequestInterceptor
{
   // Should we print out debugging messages?
   private static final boolean DEBUG = getDebug();
   /**
    * Read once when the class loads. If reading the property fails for any reason, such as a
    * refused property access, debugging stays off.
    */
   private static final boolean getDebug() {
     try {
       return Boolean.getBoolean("weblogic.debug.client.security");
     } catch (Exception ignore) {
       return false;
     }
   }


   /** Class name returned by name() */
   public static final String NAME = "SecurityInterceptor";

   /** SecurityAttributeService Code. */
   public static final int SecurityAttributeService = 15;

   /**
    * Stays null if the constructor is denied the kernel identity. It is then passed as null to
    * getCurrentSubject.
    */
   private AbstractSubject kernelId = null;

   /**
    * Values checked against a server ContextError in receive_exception. Only minor 1 together with
    * major CEMajorNoContext (4) causes a retry.
    */
   public int CEMinor = 1;
   public int CEMajorInvalidEvidence = 1;
   public int CEMajorInvalidMechanism = 2;
   public int CEMajorConflictingEvidence = 3;
   public int CEMajorNoContext = 4;

   /** The Current we use to access the thread's CORBA context. */
   private Current piCurrent;

   /** The codec we use to marshal/unmarshal the CORBA context. */
   private Codec codec;

   /** The slot that stores the current security context. */
   private int slot;


   /**
    * Create a new SecurityInterceptor.
    */
   public SecurityInterceptor(Current current, Codec codec, int slot)
   {
      this.piCurrent = current;
      this.codec = codec;
      this.slot = slot;
      // get the kernel identity used to look up the current subject
      try {
        // Run through doPrivileged so the lookup is checked against this class's permissions, not
        // its callers'. An AccessControlException leaves kernelId null.
        this.kernelId =
          (AbstractSubject)AccessController
            .doPrivileged(SubjectManager.getKernelIdentityAction());
      } catch (AccessControlException ignore) {}
   }


   //////////////////////////////////
   // ClientRequestInterceptor
   //////////////////////////////////

   /**
    * Get the name of this security interceptor.
    */
   public String name()
   {
      return NAME;
   }


   /**
    * Set the client subject for the current thread.
    */
   public void setSubject(Subject subject)
   {
      try
      {
         // An Any with nothing inserted means "no subject". Passing null therefore clears the slot
         // instead of keeping an earlier subject.
         Any any = ORB.init().create_any();
         if (subject != null)
         {
            any.insert_Value(subject);
         }
         piCurrent.set_slot(slot, any);
      }
      catch (InvalidSlot e)
      {
         // InvalidSlot is rethrown unchecked, so callers do not have to handle a CORBA user
         // exception.
         throw new SecurityException(e.getMessage());
      }
   }

   /**
    * The subject setSubject put in this request's slot, or null.
    */
   private AbstractSubject subjectInSlot(ClientRequestInfo ri)
   {
      try
      {
         Any any = ri.get_slot(slot);
         return (any.type().kind() == org.omg.CORBA.TCKind.tk_null) ? null : new SubjectProxy((Subject)any.extract_Value());
      }
      catch (InvalidSlot e)
      {
         return null;
      }
   }

   /**
    * Destroy this interceptor.
    */
   public void destroy()
   {
   }

   /**
    * Intercept an outgoing request. This adds the current subject
    * as the CORBA security context.
    */
   public void send_request(ClientRequestInfo ri) throws ForwardRequest
   {
      if (DEBUG) p("send_request(" +
         "<" + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE)) + ">." +
         ri.operation() + ")");

      try
      {
        // A subject given to setSubject for this thread comes first
        AbstractSubject asubject = subjectInSlot(ri);
        if (asubject == null)
          asubject = SubjectManager.getSubjectManager().getCurrentSubject(this.kernelId);
        // Compared by identity. SubjectManagerImpl returns this same ANON instance when its stack
        // is empty.
        if (asubject == SubjectProxy.ANON) {
          // anonymous users send no security context
          return;
        }

        // Get the current thread's client Subject.
        if(asubject != null)
        {
           // Any non-anonymous subject must be a SubjectProxy. Another AbstractSubject type fails
           // the cast, and none of the catch clauses below handles that.
           Subject clientSubject;

          // get a subject from the AbstractSubject
          clientSubject = ((SubjectProxy)asubject).getSubject();

          if(clientSubject != null)
          {
            ClientSecurityContext clientSecurityContextInfoImpl = ClientSecurityContext.getClientContext(clientSubject);
            // A cached MessageInContext means the server already holds a stateful context for this
            // subject. Only the short message referring to its id is sent, not a full establish
            // context.
            if (clientSecurityContextInfoImpl != null && clientSecurityContextInfoImpl.getMessageInContext() != null)
            {
              if (DEBUG)
              {
                p("adding MessageInContext");
              }
              // The true flag replaces any service context with the same id already on the
              // request.
              ri.add_request_service_context(clientSecurityContextInfoImpl.getMessageInContext(), true);
            }
            else
            {
              TaggedComponent[] components = ri.get_effective_components(TAG_CSI_SEC_MECH_LIST.value);
              if (DEBUG) p("adding security context from " +
                 components.length + " components for " + clientSubject);
              // Only the first mechanism list component of the target is used.
              ri.add_request_service_context(createEstablishContext(components[0], clientSubject), true);
            }
          }
          else
          {
            if (DEBUG)
            {
              p("null security context for " + Thread.currentThread());
            }
          }
        }
        else
        {
          if (DEBUG)
          {
            p("no security context for " + Thread.currentThread());
          }
        }
      }
      catch(UserException e)
      {
         // Encoding failures are only logged. The request still goes out, just without a security
         // context.
         if (DEBUG)p("couldn't marshal security context: " + e);
      }
      catch (UnsupportedEncodingException e)
      {
        if (DEBUG)p("couldn't marshal security context: " + e);
      }
      catch (org.omg.CORBA.BAD_PARAM iee)
      {
         // A target without a mechanism list gets the request with no security context. Any other
         // BAD_PARAM minor is rethrown and fails the request.
         switch (iee.minor)
         {
               // no mech list component in the target
               case 1330446364:
                  if (DEBUG) p("no mech list in request target for: " + ri.operation() + "()");
                  break;
               default         : if (DEBUG)iee.printStackTrace();
                  if (DEBUG)p("couldn't marshal security context: " + iee);
                  throw iee;
         }
      }

      return;
   }

   /**
    * Handle a poll response to a deferred request.
    */
   public void send_poll(ClientRequestInfo ri)
   {
      if (DEBUG) p("send_poll(" + ri.operation() + ")");
   }

   /**
    * Intercept a request reply. If the server established a stateful
    * context, a MessageInContext for it is stored for reuse by later
    * requests.
    */
   public void receive_reply(ClientRequestInfo ri)
   {
      if (DEBUG) p("receive_reply(" + ri.operation() + ")");

      try
      {
         // Null if the reply has no SAS context. An error body or an unknown body type throws
         // MARSHAL, which is not caught here.
         CompleteEstablishContext completeContext = getCompleteEstablishContext(ri);

         // Stateless contexts are not cached, so the next request sends a full establish context
         // again.
         if (completeContext != null && completeContext.context_stateful)
         {
            // The cache entry is looked up by the client context id the server echoed back.
            ClientSecurityContext clientSecurityContextInfoImpl = ClientSecurityContext.getClientContext(completeContext.client_context_id);
            if (clientSecurityContextInfoImpl != null)
               clientSecurityContextInfoImpl.setMessageInContext(createMessageInContext(completeContext
                     .client_context_id));
         }
      }
      catch (UserException e)
      {
         if (DEBUG)e.printStackTrace();
      }
   }

   /**
    * Handle a request for a remote exception. This will decide if a
    * forward request should be made or the exception thrown.
    */
   public void receive_exception(ClientRequestInfo ri)
      throws ForwardRequest
   {
      if (DEBUG) p("receive_exception(" + ri.operation() + ")");

      try
      {
         ContextError contextError = getContextError(ri);
         if (contextError != null)
         {
            // Retries at most once per cached entry. After removal, another NoContext error for
            // the same id finds no entry, and the exception reaches the caller unchanged.
            if (contextError.minor_status == CEMinor && contextError.major_status == CEMajorNoContext &&
               // remove the incorrect security context from our internal hashmap so that the
               // retry to the server will succeed.
               null != ClientSecurityContext.getClientContext(contextError.client_context_id))
            {
               ClientSecurityContext.removeClientContext(contextError.client_context_id);
               if (DEBUG) p("client context not valid, retrying");
               // retry the call to this server
               throw new ForwardRequest(ri.effective_target());
            }

            // Any other context error is only logged, and the original exception still propagates.
            if (DEBUG) p("SAS authentication failed: " + contextError);
         }
      }
      catch (TypeMismatch e)
      {
         // An SAS context that can't be decoded is ignored, leaving the exception as received.
         if (DEBUG) e.printStackTrace();
      }
      catch (FormatMismatch e)
      {
         if (DEBUG) e.printStackTrace();
      }
   }

   /**
    * A special PI method not used by this interceptor.
    */
   public void receive_other(ClientRequestInfo ri)
   {
      if (DEBUG) p("receive_other(" + ri.operation() + ")");
   }


   //////////////////
   // Helper Methods
   //////////////////

   /**
    * Create a new security context. This will be passed to the server
    * as the CORBA security context for the request. Note: This should
    * only be called when there is a security context.
    */
   private ServiceContext createEstablishContext(TaggedComponent tc, Subject subject)
         throws InvalidTypeForEncoding, UnsupportedEncodingException, FormatMismatch, TypeMismatch
   {
      // The component data is a CDR encapsulation, decoded with the codec given to the
      // constructor.
      Any cmlany=codec.decode_value(tc.component_data,
                                    CompoundSecMechListHelper.type());
      CompoundSecMechList cml=CompoundSecMechListHelper.extract(cmlany);
      CompoundSecMechListImpl remoteCSIMechList = new CompoundSecMechListImpl(cml, codec);

      SASContextBody contextBody = new SASContextBody();
      contextBody.establish_msg(
         (new EstablishContextImpl(remoteCSIMechList, subject, codec).getContext()));
      // Convert the context to an IOP context.
      // insert replaces both the type code and the value of the Any, so only the SAS context body
      // is encoded.
      SASContextBodyHelper.insert(cmlany, contextBody);

      byte[] data = codec.encode_value(cmlany);
      return new ServiceContext(SecurityAttributeService, data);
   }

   /**
    * Create a MessageInContext service context for an established client context.
    */
   private ServiceContext createMessageInContext(long contextId)
         throws InvalidTypeForEncoding, FormatMismatch
   {
      SASContextBody contextBody = new SASContextBody();
      // false is the discard flag. The server is asked to keep the stateful context for later
      // requests.
      contextBody.in_context_msg(new MessageInContext(contextId, false));
      // Convert the context to an IOP context.
      Any any = ORB.init().create_any();
      SASContextBodyHelper.insert(any, contextBody);

      byte[] data = codec.encode_value(any);
      return new ServiceContext(SecurityAttributeService, data);
   }

   /**
    * Get the established security context from the reply to the current
    * request, or null if the reply has no security service context.
    */
   private CompleteEstablishContext getCompleteEstablishContext(ClientRequestInfo ri)
         throws TypeMismatch, FormatMismatch
   {
      try
      {
         // Get the service context for security.
         ServiceContext sc = ri.get_reply_service_context(SecurityAttributeService);
         if (DEBUG) p("found SAS context for " + ri.operation() + "()");
         // Extract an establish context from the service context.
         SASContextBody body = SASContextBodyHelper.extract(
            codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
         switch (body.discriminator())
         {
            case MTCompleteEstablishContext.value:
               return body.complete_msg();
            case MTContextError.value:
               throw new MARSHAL("CSI authentication error");
            default:
               throw new MARSHAL("Unsupported CSI reply");
         }
      }
      catch (BAD_PARAM bp)
      {
         // Only the "no such service context" minor becomes null. Every other BAD_PARAM propagates
         // to the ORB.
         switch (bp.minor)
         {
               // no security service context in the reply
               case 1330446362:
                  return null;
               default: throw bp;
         }
      }
   }

   /**
    * return the Context error from the service context
    */
   private ContextError getContextError(ClientRequestInfo ri)
         throws TypeMismatch, FormatMismatch
   {
      // only a system exception reply carries a context error
      if (ri.reply_status() != SYSTEM_EXCEPTION.value) return null;

      try
      {
         ServiceContext sc = ri.get_reply_service_context(SecurityAttributeService);
         if (DEBUG) p("found SAS ContextError for " + ri.operation() + "()");
         // Extract an error message from the service context.
         SASContextBody body = SASContextBodyHelper.extract(
            codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
         // Any other body type in an exception reply yields null.
         if (body.discriminator()==MTContextError.value) return body.error_msg();
      }
      catch (BAD_PARAM bp)
      {
         switch (bp.minor)
         {
               // no security service context in the reply
               case 1330446362:
                  break;
               default: throw bp;
         }
      }
      catch (NullPointerException npe)
      {
         // ri.get_reply_service_context can throw NPE if the operation did not expect a reply.
         // this suppresses it.
      }
      return null;
   }

   /**
    * Print a debugging message.
    */
   protected static void p(String s)
   {
      // Written unbuffered to stderr, so messages show up even if the client exits abruptly.
      System.err.println("<SecurityInterceptor> " + s);
   }

}
