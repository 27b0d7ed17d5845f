// Stand-in: the IDL-generated helper of IIOP::ListenPointList, a sequence<ListenPoint>.
package org.omg.IIOP;

public abstract class ListenPointListHelper
{
  private static String _id = "IDL:omg.org/IIOP/ListenPointList:1.0";
  private static org.omg.CORBA.TypeCode __typeCode = null;

  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = org.omg.CORBA.ORB.init ().create_sequence_tc (0, ListenPointHelper.type ());
      __typeCode = org.omg.CORBA.ORB.init ().create_alias_tc (id (), "ListenPointList", __typeCode);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static ListenPoint[] read (org.omg.CORBA.portable.InputStream istream)
  {
    ListenPoint value[] = new ListenPoint[istream.read_long ()];
    for (int _o0 = 0;_o0 < value.length; ++_o0)
      value[_o0] = ListenPointHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, ListenPoint[] value)
  {
    ostream.write_long (value.length);
    for (int _i0 = 0;_i0 < value.length; ++_i0)
      ListenPointHelper.write (ostream, value[_i0]);
  }
}
