// Stand-in: the IDL-generated helper of IIOP::BiDirIIOPServiceContext.
package org.omg.IIOP;

public abstract class BiDirIIOPServiceContextHelper
{
  private static String _id = "IDL:omg.org/IIOP/BiDirIIOPServiceContext:1.0";
  private static org.omg.CORBA.TypeCode __typeCode = null;

  public static void insert (org.omg.CORBA.Any a, BiDirIIOPServiceContext that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static BiDirIIOPServiceContext extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [1];
      _members0[0] = new org.omg.CORBA.StructMember ("listen_points", ListenPointListHelper.type (), null);
      __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (id (), "BiDirIIOPServiceContext", _members0);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static BiDirIIOPServiceContext read (org.omg.CORBA.portable.InputStream istream)
  {
    BiDirIIOPServiceContext value = new BiDirIIOPServiceContext ();
    value.listen_points = ListenPointListHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, BiDirIIOPServiceContext value)
  {
    ListenPointListHelper.write (ostream, value.listen_points);
  }
}
