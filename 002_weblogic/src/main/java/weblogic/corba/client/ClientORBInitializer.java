/*
 * Sets up the client side of the CORBA runtime. initialize() installs helper singletons for
 * references, the ORB, transactions, security and subjects, builds the disconnect monitor, and
 * installs a security manager when none exists; the static initialized flag makes it run once per
 * class load. The ORB calls pre_init, which runs initialize() if needed, and then post_init, which
 * builds one shared CDR 1.2 codec and registers five client request interceptors. Three of those
 * interceptors get their own PICurrent slot. getDisconnectMonitor returns null until initialize()
 * has completed its monitor step.
 */
package weblogic.corba.client;

import weblogic.corba.client.cluster.ClusterInterceptor;
import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.ReferenceHelperImpl;
import weblogic.corba.client.security.ClientSecurityManager;
import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.security.SubjectManagerImpl;
import weblogic.corba.client.transaction.TransactionHelperImpl;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.client.utils.ContextInterceptor;
import weblogic.corba.client.utils.DisconnectMonitorImpl;
import weblogic.corba.client.utils.VersionInterceptor;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.rmi.extensions.DisconnectMonitorUnavailableException;
import weblogic.rmi.extensions.server.DisconnectMonitorProvider;

public class ClientORBInitializer extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.ORBInitializer
{
  /**
   * Read once at class load; it gates every p() trace in pre_init and post_init.
   */
  private static final boolean DEBUG = getDebug();
  private static boolean initialized = false;

  /**
   * Boolean.getBoolean can throw a SecurityException when property access is denied; any exception
   * gives false, so class loading still succeeds.
   */
  private static final boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.startup");
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Synchronized on the class, so concurrent ORB initializations run the setup once. Because
   * initialized is set only at the end, an exception from any setter leaves it false, and the next
   * call repeats every step.
   */
  public static final synchronized void initialize()
  {
    if (!initialized) {
      // Set up the subsystem helpers.

      weblogic.rmi.extensions.server.ReferenceHelper.setReferenceHelper(new ReferenceHelperImpl());

      weblogic.corba.j2ee.naming.ORBHelper.setORBHelper(new ClientORBHelper());

      weblogic.transaction.TransactionHelper.setTransactionHelper(
        new TransactionHelperImpl());

      weblogic.corba.client.spi.ServiceManager.
        setSecurityManager(new ClientSecurityManager());

      try {
        // If the policy forbids replacing the subject manager, the catch calls addDelegate on the
        // installed one instead. The cast there succeeds only if that manager is already a
        // SubjectManagerImpl.
        weblogic.security.subject.SubjectManager.setSubjectManager(new SubjectManagerImpl());
      }
      catch(java.security.AccessControlException ace) {
        // Not allowed to replace the subject manager, so add our client delegate
        ((SubjectManagerImpl)weblogic.security.subject.SubjectManager.getSubjectManager()).addDelegate();
      }

      // The wrapper is assigned before initialized flips, so getDisconnectMonitor sees it once
      // initialize() has passed this step.
      dm = new DisconnectMonitorThing();

      try
      {
        // Only runs when no manager is installed; the catch below absorbs a SecurityException from
        // setProperty or setSecurityManager and leaves the rest of the setup in place.
        if(System.getSecurityManager() == null)
        {
          // The manager below lets all code do anything, so no class is loaded from a codebase
          // that a stream names: only from the local class path and java.rmi.server.codebase.
          System.setProperty("java.rmi.server.useCodebaseOnly", "true");
          java.rmi.RMISecurityManager poser = new java.rmi.RMISecurityManager()
          {
            public void checkPermission(java.security.Permission perm)
            {
              // nothing
            }
          };
          System.setSecurityManager(poser);
        }
      }
      catch(java.lang.SecurityException ex)
      {
        // not allowed to install one
      }

      initialized = true;
    }
  }

  /**
   * Assigned only by initialize(); stays null until then.
   */
  private static DisconnectMonitor dm;

  public static final DisconnectMonitor getDisconnectMonitor()
  {
    return dm;
  }

  /**
   * Adapts the provider's boolean results to the exception-based DisconnectMonitor contract.
   */
  private static class DisconnectMonitorThing
    implements DisconnectMonitor
  {
    private DisconnectMonitorProvider dm;

    DisconnectMonitorThing()
    {
      dm = new DisconnectMonitorImpl();
    }

    public void addDisconnectListener(java.rmi.Remote remoteRef, DisconnectListener dislis)
      throws DisconnectMonitorUnavailableException
    {
      // A false result from the provider becomes an exception naming the reference, e.g. "Could
      // not add [ref]".
      if(!dm.addDisconnectListener(remoteRef, dislis))
      {
        throw new DisconnectMonitorUnavailableException("Could not add [" +
           remoteRef + "]");
      }
    }

    public void removeDisconnectListener(java.rmi.Remote remoteRef, DisconnectListener dislis)
      throws DisconnectMonitorUnavailableException
    {
      // Same conversion for removal: false from the provider becomes an exception naming the
      // reference.
      if(!dm.removeDisconnectListener(remoteRef, dislis))
      {
        throw new DisconnectMonitorUnavailableException("Could not remove [" +
          remoteRef + "]");
      }
    }
  }

  /**
   * The ORB calls this before post_init. The unsynchronized check is only a fast path, because
   * initialize() rechecks the flag under the class lock.
   */
  public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info)
  {
    if(DEBUG) p("pre_init()");
    // Initialize the helpers only once
    if (!initialized)
      initialize();
  }

  public void post_init(org.omg.PortableInterceptor.ORBInitInfo info)
  {
    if(DEBUG) p("post_init()");
    // Every failure, including the checked InvalidName and UnknownEncoding exceptions, is
    // rewrapped below as CORBA INTERNAL. ORB initialization then fails instead of continuing with
    // only some interceptors installed.
    try {
      // Get the PICurrent
      org.omg.PortableInterceptor.Current piCurrent =
        org.omg.PortableInterceptor.CurrentHelper.narrow(
        info.resolve_initial_references("PICurrent"));

      // Get the CodecFactory and create the codec shared by the interceptors
      org.omg.IOP.CodecFactory codecFactory =
        org.omg.IOP.CodecFactoryHelper.narrow(
        info.resolve_initial_references("CodecFactory"));

      // CDR encapsulation, version 1.2. All interceptors share this one codec, and it
      // must match the encoding of the components and contexts they decode.
      org.omg.IOP.Codec codec = codecFactory.create_codec(
        new org.omg.IOP.Encoding(org.omg.IOP.ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));

      // Each allocate_slot_id call returns a distinct PICurrent slot, so the cluster, transaction
      // and security interceptors never share request state.
      int slot;

      // Cluster
      slot = info.allocate_slot_id();
      ClusterInterceptor clus = new ClusterInterceptor(piCurrent, codec, slot);
      info.add_client_request_interceptor(clus);
      // Registering under name() lets other code fetch this instance with
      // resolve_initial_references("ClusterInterceptor").
      info.register_initial_reference(clus.name(), clus);
      if(DEBUG) p("ClusterInterceptor created on slot " + slot);

      // Transaction
      slot = info.allocate_slot_id();
      TransactionInterceptor transact = new TransactionInterceptor(piCurrent, codec, slot);
      info.add_client_request_interceptor(transact);
      info.register_initial_reference(transact.name(), transact);
      if(DEBUG) p("TransactionInterceptor created on slot " + slot);

      // Security
      slot = info.allocate_slot_id();
      SecurityInterceptor sec = new SecurityInterceptor(piCurrent, codec, slot);
      info.add_client_request_interceptor(sec);
      info.register_initial_reference(sec.name(), sec);
      if(DEBUG) p("SecurityInterceptor created on slot " + slot);

      // Version
      VersionInterceptor vi = new VersionInterceptor(codec);
      // VersionInterceptor is built from the codec alone and gets no slot.
      info.add_client_request_interceptor(vi);
      info.register_initial_reference(vi.name(), vi);

      // Context
      // ContextInterceptor doesn't use a slot.
      ContextInterceptor ci = new ContextInterceptor(
        codec, 
        org.omg.DynamicAny.DynAnyFactoryHelper.narrow(
        info.resolve_initial_references("DynAnyFactory")));
      // ContextInterceptor needs the DynAnyFactory in addition to the codec.
      info.add_client_request_interceptor(ci);
      info.register_initial_reference(ci.name(), ci);
      if(DEBUG) p("ContextInterceptor created");

      if(DEBUG) p("done initializing");
    }
    catch(Throwable ex)
    {
      if(DEBUG) ex.printStackTrace();
      // The message is ex.getMessage() and may be null; initCause keeps the original throwable for
      // diagnosis.
      org.omg.CORBA.INTERNAL ie = new org.omg.CORBA.INTERNAL(ex.getMessage());
      ie.initCause(ex);
      throw ie;
    }
  }

  private static void installServiceInterceptor(String interceptorClassName,
                                                org.omg.PortableInterceptor.ORBInitInfo info,
                                                org.omg.PortableInterceptor.Current piCurrent,
                                                org.omg.IOP.Codec codec)
  {
    try{
      int slot = info.allocate_slot_id();
      Class interceptorClass = Class.forName(interceptorClassName);
      Class[] mArgs = new Class[] {
        org.omg.PortableInterceptor.Current.class, org.omg.IOP.Codec.class, Integer.class};
      java.lang.reflect.Constructor con = interceptorClass.getDeclaredConstructor(mArgs);
      org.omg.PortableInterceptor.ClientRequestInterceptor intcp =
        (org.omg.PortableInterceptor.ClientRequestInterceptor)con.newInstance(
        new Object[]{piCurrent, codec, new Integer(slot)});
      info.add_client_request_interceptor(intcp);
    } catch (Exception ex){
      p("Error: " + interceptorClassName + " not installed: " + ex.getMessage());
    }
  }

  /**
   * Prefixes each trace with the class name and writes it to System.err; calls in pre_init and
   * post_init are gated on DEBUG.
   */
  protected static void p(String s)
  {
    System.err.println("<ClientORBInitializer> " + s);
  }
}
