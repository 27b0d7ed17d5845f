package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * java example.CallbackClient ior-file: with bidirectional IIOP (BiDirORBInitializer and
 * BiDirORBSocketFactory), hands the callback service an object of its own; the server calls it
 * back over the same connection.
 */
public class CallbackClient
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.iiop.BiDirORBInitializer", "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", "weblogic.corba.client.iiop.BiDirORBSocketFactory");
        final ORB orb = ORB.init(new String[0], props);
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // Activated before the reference is handed out, or the server's callback would be held.
        root.the_POAManager().activate();
        org.omg.CORBA.Object listener = root.servant_to_reference(new DynamicImplementation() {
            public void invoke(ServerRequest request) {
                // DSI: the argument is declared with its type before request.arguments fills it.
                NVList args = orb.create_list(1);
                org.omg.CORBA.Any arg = orb.create_any();
                arg.type(orb.get_primitive_tc(TCKind.tk_string));
                args.add_value("text", arg, org.omg.CORBA.ARG_IN.value);
                request.arguments(args);
                System.out.println("called back: " + arg.extract_string());
                org.omg.CORBA.Any result = orb.create_any();
                result.insert_string("client heard " + arg.extract_string());
                request.set_result(result);
            }
            public String[] _all_interfaces(POA poa, byte[] id) {
                return new String[] { "IDL:example/Listener:1.0" };
            }
        });
        // trim drops a trailing newline, which string_to_object would not accept.
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        Request callback = orb.string_to_object(ior)._request("callback");
        callback.add_in_arg().insert_Object(listener);
        callback.add_in_arg().insert_string("ping");
        callback.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        callback.invoke();
        System.out.println(callback.return_value().extract_string());
        // Ends the process even though the ORB and its active POA were never shut down.
        System.exit(0);
    }
}
