package weblogic.corba.client.iiop;

import com.sun.corba.se.impl.javax.rmi.CORBA.StubDelegateImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.rmi.CORBA.Stub;

import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * This is a subclass of the default sun stub delegate. We
 * need this to add the cluster url to the stub.
 */
public class WLStubDelegate extends StubDelegateImpl {
  /**
   * Writes a byte- packed stub to the output stream. We add the url
   * of the server that generated the stub after we call writeObject.
   *
   * @param stub - The stub to write to the stream
   * @param s - The stream to write to.
   */
  public void writeObject(Stub stub, ObjectOutputStream s)
    throws IOException
  {
    // The URL is appended after the standard stub data. readObject must therefore read it
    // immediately after super.readObject, in the same order.
    super.writeObject(stub,s);

    String url  = ORBHelper.getORBHelper().getCurrent().getClusterURL();
    s.writeUTF(url);
  }

  /**
   * Reads a byte-packed stub from the given ObjectInputStream.  We take
   * out the url of the remote server fron the stream after we call the
   * superclass readObject method.
   *
   * @param stub The stub to populate with the stream object.
   * @param s The stream to read from.
   */
  public void readObject(Stub stub, ObjectInputStream s)
    throws IOException, java.lang.ClassNotFoundException
  {
    super.readObject(stub,s);

    String url = s.readUTF();
    try {
      // Reconnects the stub to the ORB for the server URL read from the stream. A failure is only
      // printed, and the stub stays as super.readObject left it.
      stub.connect(ORBHelper.getORBHelper().getORB(url,null));
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }
}
