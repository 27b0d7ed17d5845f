package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import standin.EchoStub;

/**
 * java example.EchoClient ior-file text: calls echo once with ClientORBInitializer, over the
 * socket factory that -Dcom.sun.CORBA.legacy.connection.ORBSocketFactoryClass names.
 */
public class EchoClient
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
        // No socket factory is set in these properties, so the -D system property chooses it.
        ORB orb = ORB.init(new String[0], props);
        EchoStub echo = new EchoStub();
        // args[0] is a file holding the stringified IOR; trim drops a trailing newline.
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        echo._set_delegate(((ObjectImpl)orb.string_to_object(ior))._get_delegate());
        System.out.println(echo.echo(args[1]));
        System.exit(0);
    }
}
