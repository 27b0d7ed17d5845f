// Stand-in: the IDL-generated struct IIOP::BiDirIIOPServiceContext.
package org.omg.IIOP;

public final class BiDirIIOPServiceContext implements org.omg.CORBA.portable.IDLEntity
{
  public ListenPoint listen_points[] = null;

  public BiDirIIOPServiceContext ()
  {
  }

  public BiDirIIOPServiceContext (ListenPoint[] _listen_points)
  {
    listen_points = _listen_points;
  }
}
