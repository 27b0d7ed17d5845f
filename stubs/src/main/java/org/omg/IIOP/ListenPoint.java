// Stand-in: the IDL-generated struct IIOP::ListenPoint (CORBA 2.3 IIOP module), which the ORB
// used here does not ship in a working form.
package org.omg.IIOP;

public final class ListenPoint implements org.omg.CORBA.portable.IDLEntity
{
  public String host = null;
  public short port = (short)0;

  public ListenPoint ()
  {
  }

  public ListenPoint (String _host, short _port)
  {
    host = _host;
    port = _port;
  }
}
