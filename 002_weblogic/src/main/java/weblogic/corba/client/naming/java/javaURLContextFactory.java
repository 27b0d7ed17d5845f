/*
 * Builds one shared in-memory naming context when the class loads. Its java:comp subcontext holds
 * the transaction manager under UserTransaction, a handle delegate, work-context and
 * disconnect-monitor entries, and an ORB reference that is resolved on demand. getObjectInstance
 * returns that same context on every call. A NamingException during setup is swallowed, so
 * bindings made before the failure stay and later ones are absent.
 */
package weblogic.corba.client.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.transaction.TransactionManagerWrapper;
import weblogic.ejb20.portable.HandleDelegateImpl;
import weblogic.j2eeclient.SimpleContext;
import weblogic.rmi.extensions.DisconnectMonitorListImpl;
import weblogic.workarea.WorkContextHelper;

public final class javaURLContextFactory implements ObjectFactory {

    static Context javaContext = new SimpleContext();

    static {

        try {
            Context ctx = javaContext.createSubcontext("java:comp");

            // binding the UserTransaction
            ctx.bind("UserTransaction", TransactionManagerWrapper.getTransactionManager());

            // binding the HandleDelegate
            ctx.bind("HandleDelegate", new HandleDelegateImpl());

            // binding the workcontext
            WorkContextHelper.bind(ctx);

            DisconnectMonitorListImpl.bindToJNDI(ctx);

            //binding ORB
            ctx.bind("ORB", new SimpleContext.SimpleReference () {
                // The ORB is created only when this reference's get is called, using empty
                // arguments and null properties.
                public Object get () throws NamingException {
                    return ORB.init(new String [] { }, null);
                }
            });
        } catch (NamingException e) {
        }
    }

    /**
     *  This method will return a a Context that contains the needed
     *  subcontexts (and bindings) for java:comp/...
     */
    public Object getObjectInstance(Object ref, Name nm, Context nameCtx, Hashtable env)
        throws Exception
    {
        // ref, nm, nameCtx and env are ignored, so every caller receives the same static context
        // and sees the same bindings.
        return javaContext;
    }


}
