// Stand-in server's client stub: the RMI-IIOP stub of the Echo object that AppServer exports,
// as an IDL compiler would write it.
package standin;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class EchoStub extends javax.rmi.CORBA.Stub implements java.rmi.Remote
{
    public String[] _ids()
    {
        return new String[] { AppServer.ECHO_ID };
    }

    public String echo(String text)
    {
        InputStream in = null;
        try {
            OutputStream out = _request("echo", true);
            out.write_string(text);
            in = _invoke(out);
            return in.read_string();
        } catch (RemarshalException again) {
            // sent again before this attempt is released, as the ORB counts on
            return echo(text);
        } catch (ApplicationException ex) {
            // A stub that idlj generates throws MARSHAL with the exception id here; this one
            // throws UNKNOWN instead.
            throw new org.omg.CORBA.UNKNOWN(ex.getId());
        } finally {
            _releaseReply(in);
        }
    }
}
