package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;

/**
 * java example.Client ior-file: starts an ORB with ClientORBInitializer, shows the
 * interceptors it installed, and calls echo on the object whose IOR the file holds.
 */
public class Client
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
        ORB orb = ORB.init(args, props);
        for (String name : new String[] { "ClusterInterceptor", "TransactionInterceptor",
                                           "SecurityInterceptor", "VersionInterceptor", "ContextInterceptor" }) {
            System.out.println(name + ": " + orb.resolve_initial_references(name).getClass().getName());
        }
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        Request echo = orb.string_to_object(ior)._request("echo");
        echo.add_in_arg().insert_string("hello");
        echo.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        echo.invoke();
        System.out.println(echo.return_value().extract_string());
        orb.destroy();
    }
}
