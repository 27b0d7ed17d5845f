package weblogic.corba.client.cluster;

/**
 * Socket whose streams reject every read and write.
 */

public class DummySocket extends java.net.Socket
{

  /**
   * Unconnected socket whose streams fail every read and write.
   */
  public DummySocket()
  {
    super();
  }

  /*
   * Returns an InputStream for the socket which throws an
   * IOException on any read() invocation.
   */

  public java.io.InputStream getInputStream() throws java.io.IOException
  {
    // Bulk reads inherited from InputStream go through read() and fail too, except a zero-length
    // read, which returns 0.
    return new java.io.InputStream()
    {
      public int read() throws java.io.IOException
      {
        throw new java.io.IOException("read not supported");
      }
    };
  }

  /*
   * Returns an OutputStream for the socket which throws an
   * IOException on any write() invocation.
   */

  public java.io.OutputStream getOutputStream() throws java.io.IOException
  {
    // Each call returns a new stream. Bulk writes also reach write(int) and fail, while
    // zero-length writes do nothing.
    return new java.io.OutputStream()
    {
      public void write(int b) throws java.io.IOException
      {
        throw new java.io.IOException("write not supported");
      }
    };
  }
}
