package weblogic.corba.client.transaction;

import java.io.Serializable;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;

import weblogic.corba.j2ee.transaction.TransactionManagerImpl;
import weblogic.corba.j2ee.transaction.TransactionManagerWrapper;

/**
 * Client interceptor that adds the thread's OTS propagation context to outgoing requests as
 * service context 0. Reply and exception callbacks only log.
 */
public final class TransactionInterceptor
  extends LocalObject
  implements ClientRequestInterceptor {

  /** Should we print out debugging messages? */
  private static final boolean DEBUG = getDebug();
  /**
   * Read once when the class loads. If reading the property fails for any reason, debugging stays
   * off.
   */
  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.ots");
    } catch (Exception e) {
      return false;
    }
  }

  /** Class name returned by name() */
  public static final String NAME = "TransactionInterceptor";

  /**
   * The service id for the OTS transaction context.
   */
  private static final int TX_CONTEXT = 0;

  /** The Current we use to access the thread's CORBA context. */
  private Current piCurrent;

  /** The codec we use to marshal/unmarshal the CORBA context. */
  private Codec codec;

  /** The slot that stores the current transaction. */
  private int slot;

  /**
   * Create a new transaction interceptor.
   */
  public TransactionInterceptor(Current current, Codec codec, int slot) {
    this.piCurrent = current;
    this.codec = codec;
    this.slot = slot;
  }

  /**
   * Get the name of this transaction interceptor.
   */
  public String name()
  {
    return NAME;
  }

  /**
   * Set the client transaction for the current thread.
   */
  public void setTransaction(UserTransaction tx)
    throws SystemException {
    try {
      Any any = ORB.init().create_any();
      // java:comp/UserTransaction hands out the wrapper; the slot holds what it wraps
      if ( tx instanceof TransactionManagerWrapper ) {
        tx = ((TransactionManagerWrapper)tx).getTransactionManagerImpl();
      }
      // A null tx leaves the Any with a tk_null type, which send_request takes to mean no
      // transaction.
      if ( tx!=null ) {
        // A UserTransaction that is not Serializable fails this cast. That ClassCastException is
        // reported as a SystemException.
        any.insert_Value((Serializable)tx);
      }
      piCurrent.set_slot(slot, any);
    } catch (InvalidSlot e) {
      throw new SystemException(e.getMessage());
    } catch (ClassCastException e) {
      throw new SystemException(e.getMessage());
    }
  }

  /** Destroy this interceptor. */
  public void destroy() {}

  /**
   * Intercept an outgoing request. This adds the Java transaction
   * as the CORBA transaction context.
   */
  public void send_request(ClientRequestInfo ri)
    throws ForwardRequest {
    if (DEBUG) p("send_request(" +
                 "<" + Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE)) + ">." +
                 ri.operation() + ")");

    try {
      // Returns the slot value setTransaction stored in PICurrent, as copied for this request when
      // it started.
      Any any = ri.get_slot(slot);
      // add context if there is a transaction
      if (!any.type().kind().equals(TCKind.tk_null)) {
        // The slot must hold a TransactionManagerImpl. Any other type fails this cast, and this
        // method does not catch that.
        TransactionManagerImpl userTx = (TransactionManagerImpl)any.extract_Value();
        // With no propagation context there is no active transaction, so no service context is
        // added.
        if (userTx.get_txcontext()!=null) {
          ri.add_request_service_context(createTxContext(userTx.get_txcontext()), true);
        }
      }
    } catch (InvalidSlot e) {
      // invalid slot: send the request without a transaction context
    }
  }

  /**
   * Handle a poll response to a deferred request.
   */
  public void send_poll(ClientRequestInfo ri) {
    if (DEBUG) p("send_poll(" + ri.operation() + ")");
  }

  /**
   * Intercept a request reply. This doesn't need to do anything.
   */
  public void receive_reply(ClientRequestInfo ri) {
    if (DEBUG) p("receive_reply(" + ri.operation() + ")");
  }

  /**
   * Handle a request for a remote exception. This doesn't need to do anything.
   */
  public void receive_exception(ClientRequestInfo ri)
    throws ForwardRequest {
    if (DEBUG) p("receive_exception(" + ri.operation() + ")");

  }

  /**
   * A special PI method not used by the OTS interceptor.
   */
  public void receive_other(ClientRequestInfo ri)
  {
    if (DEBUG) p("receive_other(" + ri.operation() + ")");
  }

  //////////////////
  // Helper Methods
  //////////////////

  /**
   * Get the transaction context from the reply to the current request,
   * or null if there is none.
   */
  private PropagationContext getTxContext(ClientRequestInfo ri) {
    try {
      // Get the service context for the transaction.
      ServiceContext sc = ri.get_reply_service_context(TX_CONTEXT);
      if (DEBUG) p("found tx context for " + ri.operation() + "()");
      // Extract the propogation context from the service context.
      return PropagationContextHelper.extract(
        codec.decode_value(sc.context_data, PropagationContextHelper.type()));
    } catch (TypeMismatch tm) {
      if (DEBUG) p("bad tx context in request target for: " + ri.operation() + "()");
    } catch (FormatMismatch fm) {
      if (DEBUG) p("bad tx context in request target for: " + ri.operation() + "()");
    } catch (BAD_PARAM bp) {
      // Only the "no such service context" minor is tolerated. Any other BAD_PARAM is rethrown to
      // the ORB.
      switch (bp.minor) {
        // no service context with this ID in the returned IOP
        case 1330446362:
          if (DEBUG) p("no tx context in request target for: " + ri.operation() + "()");
          break;
        // some other exception, rethrow
        default:
          if (DEBUG) bp.printStackTrace();
          throw bp;
      }
    }
    return null;
  }

  /**
   * Create a new transaction context. This will be passed to the server
   * as the CORBA transaction context for the request.
   */
  private ServiceContext createTxContext(PropagationContext context) {
    try {
      if (DEBUG) p("createTxContext(" + context + ")");
      // Each call gets a fresh Any from the singleton ORB, so concurrent requests share no
      // marshaling state.
      Any any = ORB.init().create_any();
      PropagationContextHelper.insert(any, context);
      byte[] data = codec.encode_value(any);
      return new ServiceContext(TX_CONTEXT, data);
    } catch (InvalidTypeForEncoding ite) {
      // On an encoding failure, null is returned instead of a service context.
      if (DEBUG) p("couldn't marshal tx context");
    }
    return null;
  }

  /**
   * Print a debugging message.
   */
  protected static void p(String s) {
    System.err.println("<TransactionInterceptor> " + s);
  }

}
