/*
 * Installs bidirectional IIOP support while an ORB is being set up. post_init builds a CDR
 * encapsulation Codec, wraps it in a BiDirInterceptor, adds that as a client request interceptor
 * and publishes it as an initial reference under the interceptor's name.
 * BiDirSocketFactory.initializeInterceptor later resolves it under that name. pre_init only logs.
 */
package weblogic.corba.client.iiop;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class BiDirORBInitializer 
  extends LocalObject 
  implements ORBInitializer
{
  private final static boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch (Exception e){
      return false;
    }
  }

  private static final boolean DEBUG=getDebug();

  public void pre_init(ORBInitInfo info)
  {
    if (DEBUG) p("pre_init()");
  }

  public void post_init(ORBInitInfo info)
  {
    if (DEBUG) p("post_init()");
    try {
      // The narrowed PICurrent is not kept. Resolving and narrowing it here makes a missing or
      // wrong-typed reference fail during initialization.
      CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));
      CodecFactory factory=
	CodecFactoryHelper.narrow
	(info.resolve_initial_references("CodecFactory"));
      // Encoding is (format, major, minor), so this is CDR encapsulation version 1.2, the codec
      // the interceptor uses for its ServiceContext bytes.
      Codec codec=factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value,
						    (byte)1,(byte)2));
      BiDirInterceptor interceptor=new BiDirInterceptor(codec);
      info.add_client_request_interceptor(interceptor);
      info.register_initial_reference(interceptor.name(),interceptor);
      if (DEBUG) p("BiDirInterceptor created");
    } catch (Throwable t){
      if (DEBUG) t.printStackTrace();
      // Any failure, checked or not, reaches the ORB as one CORBA system exception with the
      // original cause attached.
      INTERNAL i=new INTERNAL(t.getMessage());
      i.initCause(t);
      throw i;
    }
  }    
  
  protected static void p(String s) 
  {
    System.err.println("<BiDirORBInitializer> " + s);
  }    
}
