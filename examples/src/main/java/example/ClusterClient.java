package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import standin.EchoStub;

/**
 * java example.ClusterClient ior-file: calls a clustered object once a second for twelve
 * seconds with ClientORBInitializer and the cluster socket factory, printing which replica
 * answers each call.
 */
public class ClusterClient
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
        // Set here, unlike in EchoClient, so every call always goes through the cluster socket
        // factory.
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", "weblogic.corba.client.cluster.ORBSocketFactory");
        ORB orb = ORB.init(new String[0], props);
        EchoStub echo = new EchoStub();
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        // The stub borrows the resolved object's delegate, so echo goes to the object the IOR
        // names.
        echo._set_delegate(((ObjectImpl)orb.string_to_object(ior))._get_delegate());
        for (int i = 1; i <= 12; i++) {
            System.out.println(echo.echo("call " + i));
            Thread.sleep(1000);
        }
        // The ORB's threads are not left to end the JVM, so the run exits explicitly once the
        // twelve calls are done.
        System.exit(0);
    }
}
