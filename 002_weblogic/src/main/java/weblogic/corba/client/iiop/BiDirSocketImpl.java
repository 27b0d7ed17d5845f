package weblogic.corba.client.iiop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketTimeoutException;

import weblogic.kernel.KernelStatus;

/**
 * Tunnels both directions of IIOP over one real socket. The client-side impl owns the socket and a
 * reader thread. Each inbound GIOP message goes either to this impl's pipe (replies) or to the
 * paired server-side impl's pipe (requests).
 */
public class BiDirSocketImpl extends SocketImpl implements java.lang.Runnable {
  private boolean closed = false;
  private boolean server = false;
  protected String  host;
  // responses from server come in here.
  private PipedInputStream inpipe;
  // server reads responses from server from here.
  protected PipedOutputStream outpipe;
  private BiDirOutputStream out;
  protected BiDirSocketImpl serverImpl = null;
  protected BiDirSocketFactory factory;
  private Socket realSocket;
  private OutputStream realOut;

  /**
   * A GIOP header is 12 bytes. Byte 6 holds the flags, byte 7 the message type, and bytes 8 to 11
   * the body size.
   */
  protected static final int MSG_HEADER_LENGTH= 12;
  protected static final int MSG_TYPE_POS= 7;

  private static final int READ_PIPE_SIZE = 1024;

  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  public BiDirSocketImpl(BiDirSocketFactory factory) {
    this.factory = factory;
    this.localport = factory.getLocalAddress().getPort();
    this.out = new BiDirOutputStream(this);
  }

  public BiDirSocketImpl(Socket realSocket,BiDirSocketFactory factory) {
    this(factory);
    this.realSocket = realSocket;
  }

  /**
   * Builds the server-side half. Its output stream wraps realImpl, so its writes go out through
   * the same real socket. It only receives data through its own pipe pair.
   */
  protected BiDirSocketImpl(BiDirSocketImpl realImpl, boolean server) throws java.io.IOException {
    this.out = new BiDirOutputStream(realImpl);
    this.server = server;
    this.inpipe = new PipedInputStream();
    this.outpipe = new PipedOutputStream(inpipe);

    this.port =  realImpl.port;
    this.host =  realImpl.host;
    this.address =  realImpl.address;
    this.factory =  realImpl.factory;
	  this.closed =  false;
  }

  boolean isServer() {
    return this.server;
  }

  protected void create(boolean stream) throws IOException {

    if (DEBUG) p("create(" + stream + ")");

    // do nothing
  }

  protected void connect(InetAddress address, int port) throws IOException {

    if (DEBUG) p("connect(" + address + ", " + port + ")");

    connect(new InetSocketAddress(address, port));
  }

  protected void connect(String host, int port) throws IOException {

    if (DEBUG) p("connect(" + host + ", " + port + ")");

    connect(new InetSocketAddress(host,port));
  }

  protected void connect(SocketAddress address, int timeout) throws IOException {

    if (DEBUG) p("connect(" + address + ", " + timeout + ")");

    connect((InetSocketAddress) address);
  }

  protected void bind(InetAddress host, int port) throws IOException {

    if (DEBUG) p("bind(" + host + ", " + port + ")");

    // do nothing
  }

  protected void listen(int backlog) throws IOException {

    if (DEBUG) p("listen(" + backlog + ")");

    // do nothing
  }

  protected synchronized void accept(SocketImpl s) throws IOException {
    if (DEBUG) p("accept(" + s + ")");

    // do nothing
  }
  protected InputStream getInputStream() throws IOException {
    if (DEBUG) p("getInputStream()");

    // hand the server the pipe into which we stream responses from the client.
    if (inpipe == null || isClosed()) throw new IOException("The connection is closed");
    return inpipe;
  }

  protected OutputStream getOutputStream() throws IOException {
    if (DEBUG) p("getOutputStream()");

    // proxy stub needs to put things in our out object
    if (out == null || isClosed()) throw new IOException("The connection is closed");
    return out;
  }

  protected int available() throws IOException {
    if (DEBUG) p("available()");

    // forward to the input pipe
    if (inpipe == null || isClosed()) throw new IOException("The tunnel is closed");
    return inpipe.available();
  }

  protected synchronized void close() throws IOException {
    if (DEBUG) p("close()");
    // a socket that never connected has no pipe
    if (inpipe != null) inpipe.close();
    out.close();
    closed = true;
    //signal server we are closed
    if (realOut != null) realOut.close();
    if (realSocket != null) realSocket.close();
  }

  protected synchronized boolean isClosed() {
    return closed;
  }

  protected void shutdownInput() throws IOException {

    if (DEBUG) p("shutdownInput()");
  }

  protected void shutdownOutput() throws IOException {

    if (DEBUG) p("shutdownOutput()");

    // do nothing
  }

  protected void sendUrgentData(int value) throws IOException {

    if (DEBUG) p("sendUrgentData(" + value + ")");

    // do nothing
  }

  public Object getOption(int optID) throws SocketException {

    if (DEBUG) p("getOption(" + optID + ")");

    return null;
  }

  /**
   * Only TCP_NODELAY reaches the real socket. Other options, and every option on a server-side
   * impl, are ignored.
   */
  public void setOption(int optID, Object value) throws SocketException {

    if (DEBUG) p("setOption(" + optID + ", " + value + ")");

    if (realSocket != null) {
      switch (optID) {
        case TCP_NODELAY:
          realSocket.setTcpNoDelay(((Boolean) value).booleanValue());
          break;
      }
    }
  }

  /**
   * Server-side impls never connect. connectInternal runs first, so a failed connect leaves no
   * pipes or server impl behind. The pipes and serverImpl must exist before the reader thread
   * starts, because run writes to both.
   */
  private synchronized void connect(InetSocketAddress socket) throws IOException {
    if (DEBUG) p("connect(" + socket + ")");

    // server can't connect
    if(isServer())
      return;

    //knows how to connect back to server

    host = socket.getHostName();
    port = socket.getPort();
    this.address = socket.getAddress();

    connectInternal();

    if (DEBUG) p("connect() succesful to " + host + ":" + port);

    closed = false;
    inpipe = new PipedInputStream();
    outpipe= new PipedOutputStream(inpipe);
    serverImpl = createServerImpl();
    factory.acceptOrQueueServerImpl(serverImpl);


    Thread rThread = createResponseThread(this);
    rThread.setDaemon(true);
    rThread.start();

  }

  protected BiDirSocketImpl createServerImpl() throws IOException {
    return new BiDirSocketImpl(this, true);
  }

  protected void connectInternal() throws IOException {
    // tunnel on passed socket

    if (realSocket == null) realSocket = new Socket(host,port);
    // The 60 second timeout only wakes readBytes so it can check whether the peer is gone.
    // Otherwise it just retries.
    realSocket.setSoTimeout(60 * 1000);
    realOut = realSocket.getOutputStream();
  }


  // Socket has a reference to this impl and needs it to get replies

  BiDirSocketImpl getServerImpl() {
    return serverImpl;
  }

  public int getServerPort() {
    return this.getPort();
  }

  public String getServerHost() {
    return this.host;
  }

  public void run() {

    // reads GIOP messages off the real socket and dispatches each one
    // into the pipe of the client side or the server side of the tunnel

    byte buff[] = new byte[READ_PIPE_SIZE];
    long start;

    InputStream realIn = null;

    try {
      // we are always connected in IIOP so just try realSocket.getInputStream()
      // retry if we get a timeout exception during the read

      realIn = realSocket.getInputStream();
      while(!this.isClosed()) {

        boolean isServerMsgType = false;

        // wait for a complete GIOP message

        start = System.currentTimeMillis();

        // get the iiop message header
        readBytes(realIn,buff,0,MSG_HEADER_LENGTH);

          // The byte is signed, so types 128 to 255 arrive negative and are rejected below.
          int msgType = buff[MSG_TYPE_POS];

          // some messages are for the server-side of the tunnel
          switch (msgType) {
            // Request, CancelRequest and LocateRequest go to the server side. Every other type is
            // treated as a reply for the client side.
            case 0: // Request
            case 2: // CancelRequest
            case 3: // LocateRequest
              isServerMsgType = true;
            default:
              break;
          }

          if (msgType < 0) {
            throw new ProtocolException("Bad inbound GIOP message");
          }

        // totalLen includes the 12-byte header. The first write holds the header plus up to 1012
        // body bytes, so one chunk fills the 1024-byte buffer.
        int totalLen = getMsgLength(buff);

        // read the rest of the message and keep dispatching large messages
		// in chunks of at most one buffer
		int readCount= min(totalLen-MSG_HEADER_LENGTH, READ_PIPE_SIZE - MSG_HEADER_LENGTH);

		readBytes(realIn,buff, MSG_HEADER_LENGTH, readCount);

		readCount += MSG_HEADER_LENGTH;
		if (DEBUG) p("run(): reading GIOP message: "+msgType + " of length: "+ totalLen);
		// Worked example: with a body of 2000, totalLen is 2012. The first chunk is 12 + 1012 =
		// 1024 bytes, leaving 988. The second chunk reads and writes those 988, then totalLen
		// reaches 0. An empty body writes just the 12-byte header.
		do {
			totalLen -= readCount;
			if(isServerMsgType) {
			  if (DEBUG) p("run(): received ServerSocket request: "+msgType + " "+readCount + " bytes in "+(System.currentTimeMillis() - start) + "ms");
			  this.serverImpl.outpipe.write(buff,0,readCount);
			} else {
			  if (DEBUG) p("run(): received Socket response: "+msgType + " "+readCount + " bytes in "+(System.currentTimeMillis() - start) + "ms");
			  outpipe.write(buff,0,readCount);
			}

			start = System.currentTimeMillis();
			readCount = min(totalLen, READ_PIPE_SIZE);
		} while(totalLen > 0 && readBytes(realIn,buff,0,readCount));

        // The flush happens once per message, after all of its chunks are in the pipe.
        if(isServerMsgType) {
          this.serverImpl.outpipe.flush();
        } else {
          outpipe.flush();
        }
        if (DEBUG) p("run(): dispatched message");
      }
    }
    //catch ThreadDeath as well.
    catch (ThreadDeath bd) {
      throw bd;
    }
    catch (Throwable e1) {
      // definitely a rude way to exit but we have to catch all exceptions
      // and not have to declare throw anything.

      if (DEBUG) e1.printStackTrace();
    }
    finally {
      // Closing both pipe writers gives the readers on both sides end of stream, so neither blocks
      // forever.
      try {
		if (realIn != null) realIn.close();
	  } catch (IOException ie) {};

      try {
        this.outpipe.close();
        this.serverImpl.outpipe.close();
      } catch (IOException e) {}
    }
  }

  // Reads exactly the requested number of bytes, retrying on timeouts while the peer is alive.

  private final boolean readBytes(InputStream real, byte[] buffer, int start, int bytes)
    throws java.io.IOException
  {
    // A read that returns 0 or -1 counts as end of stream. A timeout is retried until the factory
    // reports the peer gone.
    while (bytes > 0) {
      try {
        int size = real.read(buffer, start, bytes);
        if (size > 0) {
          bytes -= size;
          start += size;
        } else {
          throw new IOException("End of stream");
        }
      } catch(SocketTimeoutException ste) {
        if (factory.isPeerGone()) {
          if (DEBUG) p("readBytes(): timed out, giving up");
          throw ste;
        }
        if (DEBUG) p("readBytes(): timed out, retrying");
      }
    }
    return true;
  }
  /**
   * All writes pass straight to the owning impl. Single-byte writes are refused. close does
   * nothing, so closing the stream leaves the tunnel open.
   */
  private static class BiDirOutputStream extends OutputStream {
    private BiDirSocketImpl sock;

    private BiDirOutputStream(BiDirSocketImpl sock) {
      this.sock = sock;
    }

    public void write(int i) throws java.io.IOException {
      throw new IOException("write(int) not supported");
    }

    public void write(byte[] buffer) throws java.io.IOException {
      write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws java.io.IOException {
      sock.write(buffer, offset, length);
    }

    public void close() throws java.io.IOException {
      // do nothing
    }
  }

  /**
   * Client-side and server-side impls both write through this method on the same owning impl.
   * Synchronizing here keeps their messages from interleaving on the real socket.
   */
  protected synchronized void write(byte[] buffer, int offset, int length) throws java.io.IOException {
    // buffer is known to be "complete" IIOP message... so make sure
    // we write out all these bites in a single request so as not to be
    // stupid and flush each bite.
    if (isClosed()) throw new IOException("The tunnel is closed");
    realOut.write(buffer, offset, length);
  }

  protected static final int getMsgLength(byte[] body) {
    int msg_size = MSG_HEADER_LENGTH; /* header length */

    // Bit 0 of the flags byte selects little-endian byte order for the size field.
    boolean littleEndian = ((body[GIOP_FLAGS_POS] & 0x01) == 1);
    int pos = GIOP_SIZE_POS;

    if (!littleEndian) {
      // Example: big-endian size bytes 00 00 07 D0 give a body of 2000, so the total length is
      // 2012.
      msg_size += ((body[(pos++)] & 0xFF) << 24 |
      (body[(pos++)] & 0xFF) << 16 |
      (body[(pos++)] & 0xFF) << 8 |
      (body[(pos++)] & 0xFF) << 0);
    }
    else {
      msg_size += ((body[(pos++)] & 0xFF) << 0 |
      (body[(pos++)] & 0xFF) << 8 |
      (body[(pos++)] & 0xFF) << 16 |
      (body[(pos++)] & 0xFF) << 24);
    }
    return msg_size;
  }

  private static int GIOP_FLAGS_POS = 6;
  private static int GIOP_SIZE_POS = 8;

  private static final int min(int a, int b) {
    return ((a <= b) ? a : b);
  }

  private final void p(java.lang.String s) {
    System.out.println("<BiDirSocketImpl (" + System.identityHashCode(this) + ")"+">: " + s);
  }

  private static Thread createResponseThread(Runnable runnable) {

    String threadName = "Tunneling Response Thread";

    // Outside an applet the thread takes the caller's thread group.
    if (!KernelStatus.isApplet())
      return new Thread(runnable, threadName);

    initializeResponseReaderThreadGroup();
    if (hasThreadGroupAccess && responseReaderThreadGroup != null)
      return new Thread(responseReaderThreadGroup, runnable, threadName);
    else
      return new Thread(runnable, threadName);
  }

  private static ThreadGroup responseReaderThreadGroup = null;
  private static boolean hasThreadGroupAccess = true;

  private static void initializeResponseReaderThreadGroup() {
    // Once a SecurityException has set hasThreadGroupAccess to false, creation is never tried
    // again and threads use the default group.
    if (hasThreadGroupAccess && responseReaderThreadGroup == null) {
      synchronized (BiDirSocketImpl.class) {
        if (responseReaderThreadGroup == null) {
          try {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();

            // Climbs to the group named "main" whose parent is named "system", and attaches the
            // new group there.
            while (true) {
              if (tg.getName().equals("main") && tg.getParent().getName().equals("system"))
                break;
              tg = tg.getParent();
            }

            responseReaderThreadGroup =
              new ThreadGroup(tg, "Response Reader ThreadGroup") {
                public String toString() {
                  return "ResponseReaderThreadGroup(" +
                       "name=" + this.getName() + ", " +
                       "parent=" + this.getParent() + ")";
                }
              };

          } catch (SecurityException e) {
             System.out.println(" +++ <Warining> Don't have permissions to access ThreadGroup.  We strongly recommend to use signed applet.");
             System.out.println(" +++ <Warining> Proceed further without creating ThreadGroup.");
             hasThreadGroupAccess = false;
          }
        }
      }
    }
  }

}
