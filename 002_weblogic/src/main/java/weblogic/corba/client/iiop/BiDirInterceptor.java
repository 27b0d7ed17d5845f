package weblogic.corba.client.iiop;

import java.net.UnknownHostException;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IIOP.BiDirIIOPServiceContext;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * An interceptor to augment CORBA communication with Bi-Directional
 * GIOP context.
 *
 * This interceptor maintains a ServiceContext block, containing
 * a listen point which can be used by a server to call
 * back to a client on a different socket.
 * <br>
 * The interceptor encodes its own ServiceContext block with the
 * Codec it was created with, which comes from the ORB the
 * interceptor is registered with.
 */

public final class BiDirInterceptor 
  extends LocalObject 
  implements ClientRequestInterceptor
{
  /**
   * Boolean.getBoolean can throw SecurityException when property access is denied; debug output is
   * then off.
   */
  private final static boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch (Exception e){
      return false;
    }
  }

  private final static boolean DEBUG=getDebug();

  public final static String NAME="BiDirInterceptor";

  private final Codec codec;
  private volatile ListenPoint listenPoint=null;
  private ServiceContext info;
  private Runnable deferredRegistration;

  /**
   * Used as the context id of the ServiceContext that setListenPoint builds.
   */
  private final static int BI_DIR_IIOP =5;

  public BiDirInterceptor(Codec codec) throws UnknownHostException
  {
    this.codec=codec;
  }

  /**
   * Sets the listen point part of the ServiceContext block
   * that is sent to the server. Once set, every outgoing request
   * carries the BiDir ServiceContext.
   */
  final synchronized void setListenPoint(ListenPoint lp)
  {
    byte[] encoding=null;
    try {
      // The listen point is wrapped as a one-element BiDirIIOPServiceContext in an Any so the
      // Codec can encode it.
      Any context = ORB.init().create_any();
      if (DEBUG) p("listen point is: "+lp.host+":"+lp.port);
      BiDirIIOPServiceContextHelper.insert
	(context,new BiDirIIOPServiceContext(new ListenPoint[]{lp}));
      encoding=codec.encode_value(context);
    } catch (InvalidTypeForEncoding e) {
      if (DEBUG) p("couldn't marshal BiDir context");
    }
    info=new ServiceContext(BI_DIR_IIOP,encoding);
    // listenPoint is assigned after info; send_request uses it as the sign that info is ready to
    // send.
    listenPoint=lp;
  }

  final synchronized void setDeferredRegistration(Runnable run)
  {
    deferredRegistration=run;
  }

  public String name()
  {
    return NAME;
  }

  public void destroy()
  {
  }

  public void send_request(ClientRequestInfo ri)
    throws ForwardRequest
  {
    if (DEBUG) p("send_request(<"+
       Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE))+
       ">."+ri.operation()+"): "+listenPoint);
    // Nothing is added until setListenPoint has run. The true flag replaces any context with the
    // same id already on the request.
    if (listenPoint!=null) ri.add_request_service_context(info,true);
    // The unlocked check keeps the usual path lock-free. The second check under the lock makes the
    // deferred registration run exactly once, on the first request after it is set. Other requests
    // block while it runs.
    if (deferredRegistration!=null){
      synchronized(this){
        if (deferredRegistration!=null) {
          Runnable run=deferredRegistration;
          deferredRegistration=null;
          run.run();
        }
      }
    }
  }

  public void send_poll(ClientRequestInfo ri)
  {
    if (DEBUG) p("send_poll("+ri.operation()+")");
  }

  public void receive_reply(ClientRequestInfo ri)
  {
    if (DEBUG) p("receive_reply("+ri.operation()+")");
  }

  public void receive_exception(ClientRequestInfo ri)
    throws ForwardRequest
  {
    if (DEBUG) p("receive_exception("+ri.operation()+")");
  }

  public void receive_other(ClientRequestInfo ri)
  {
    if (DEBUG) p("receive_other("+ri.operation()+")");
  }

  protected static void p(String s)
  {
    System.err.println("<BiDirInterceptor> " + s);
  }
}
