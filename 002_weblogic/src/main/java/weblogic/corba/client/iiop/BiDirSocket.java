package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;

/**
 * BiDirectional socket built on top of the BiDirSocketImpl. Uses
 * a standard <i>Java</i> socket interface and connects to the
 * given address on construction.
 */
public class BiDirSocket extends Socket
{

  /**
   * Constructor for a BiDirSocket. The impl should be
   * a BiDirSocketImpl.
   *
   */
  public  BiDirSocket(
		      SocketImpl impl, 
		      SocketAddress addr) 
    throws IOException
  {
    // Socket(SocketImpl) leaves the socket unconnected. Connecting here means every constructor
    // returns a connected socket or throws.
    super(impl);
    connect(addr);
  }

  public  BiDirSocket(
		      String host,
		      int port,
		      BiDirSocketFactory factory) 
    throws IOException
  {
    this(new BiDirSocketImpl(factory),new InetSocketAddress(host,port));
  }

  public BiDirSocket(
                     String host, 
		     int port,
		     Socket ctrl,
		     BiDirSocketFactory factory) 
    throws IOException
  {
    // ctrl is passed to the impl along with the factory.
    this(new BiDirSocketImpl(ctrl,factory),new InetSocketAddress(host,port));
  }
}
