// Stand-in: the IDL-generated helper of IIOP::ListenPoint.
package org.omg.IIOP;

public abstract class ListenPointHelper
{
  private static String _id = "IDL:omg.org/IIOP/ListenPoint:1.0";
  private static org.omg.CORBA.TypeCode __typeCode = null;

  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [2];
      _members0[0] = new org.omg.CORBA.StructMember ("host",
        org.omg.CORBA.ORB.init ().create_string_tc (0), null);
      _members0[1] = new org.omg.CORBA.StructMember ("port",
        org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort), null);
      __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (id (), "ListenPoint", _members0);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static ListenPoint read (org.omg.CORBA.portable.InputStream istream)
  {
    ListenPoint value = new ListenPoint ();
    value.host = istream.read_string ();
    value.port = istream.read_ushort ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, ListenPoint value)
  {
    ostream.write_string (value.host);
    ostream.write_ushort (value.port);
  }
}
