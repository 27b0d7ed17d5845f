package weblogic.corba.client.cluster;

/**
 * Balances requests across the cluster replicas listed in the target's IOR and sends the known
 * cluster version with each request. It refreshes that version from replies and fails over on
 * certain system exceptions.
 */
public final class ClusterInterceptor
  extends org.omg.CORBA.LocalObject
  implements org.omg.PortableInterceptor.ClientRequestInterceptor
{
  /**
   * The same id is used both for the tagged component read from IORs and for the service context
   * read from replies.
   */
  final static int TAG_WLS_CLUSTER_KEY = 1111834883;
  final static int VENDOR_INFO_CLUSTER = 1111834883;

  /**
   * Repository ids of the system exceptions that can trigger fail-over in failOver().
   */
  final static String COMM_FAILURE_ID = "IDL:omg.org/CORBA/COMM_FAILURE:1.0";
  final static String MARSHAL_ID = "IDL:omg.org/CORBA/MARSHAL:1.0";
  final static String OBJECT_NOT_EXIST_ID = "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0";
  final static String BAD_PARAM_ID = "IDL:omg.org/CORBA/BAD_PARAM:1.0";

  private static final boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.cluster");
    }
    catch (Exception ex) {
      return false;
    }
  }
  private static final boolean DEBUG = getDebug();

  private org.omg.PortableInterceptor.Current piCurrent;

  // the Codec is necessary for decoding the Cluster components and V.I. clusters
  private org.omg.IOP.Codec codec;

  private int slot; 

  public ClusterInterceptor(org.omg.PortableInterceptor.Current piCurrent,
                            org.omg.IOP.Codec codec,
                            int slot)
  {
    this.piCurrent = piCurrent;
    this.codec = codec;
    this.slot = slot;
  }

  public String name()
  {
    return "ClusterInterceptor";
  }

  public void destroy()
  {
    // nothing to do
  }

  public void send_request(org.omg.PortableInterceptor.ClientRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
  {
    if(DEBUG) p("send_request(effective: " + printObject(ri.effective_target())
      + ", target: " + printObject(ri.target()) + "." + ri.operation() + ")");

    // Codec decoding errors are swallowed, so the request goes out unbalanced and without a
    // version. A BAD_PARAM rethrown by getClusterComponent is not caught here.
    try {
      // find or create the TargetInfo for the ri's target iff it doesn't already exist;
      TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
      // When the IOR has no cluster component, getClusterComponent returns null and that null is
      // passed on.
      if ( ti == null ) {
        ti = TargetInfo.findOrCreateTargetInfo(ri.effective_target(), getClusterComponent(ri), codec);
      }

      // load-balance
      org.omg.CORBA.Object target = loadBalance(ri);
      // Compared by identity. ForwardRequest makes the ORB reissue the request to the chosen
      // replica.
      if (target != null && target != ri.effective_target()) {
        if(DEBUG) p("forwarding to: " + printObject(target));
        throw new org.omg.PortableInterceptor.ForwardRequest(target);
      }

      // put version in the ri
      if (ti != null && ti != TargetInfo.NULL_TARGET_INFO) {
        if(DEBUG) p("sending version: " + ti.getVersion() + " for " + ri.operation() + "()");
        // Only a real TargetInfo sends a version. Passing true replaces any context with the same
        // id already on the request instead of raising BAD_INV_ORDER.
        ri.add_request_service_context(ti.getVersionContext(), true);
      }
    }
    catch(org.omg.IOP.CodecPackage.TypeMismatch ex) {
      // this would be bad
      if(DEBUG) p("bad cluster key in request target for: " + ri.operation() + "()");
    } 
    catch(org.omg.IOP.CodecPackage.FormatMismatch ex) {
      // this would also be bad
      if(DEBUG) p("bad cluster key in request target for: " + ri.operation() + "()");
    }
  }

  public void send_poll(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    if(DEBUG) p("send_poll(" + ri.operation() + ")");
    // not supported
  }

  public void receive_reply(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    if(DEBUG) p("receive_reply(" + ri.operation() + ")");

    // updateTargetInfo is called even when the reply has no cluster context and vic is null.
    try {
      // get the V.I. with new version information
      VendorInfoCluster vic = getClusterContext(ri);

      // update the ti iff it has changed
      TargetInfo.updateTargetInfo(ri.effective_target(), vic, codec);

      if (DEBUG && vic != null) {
        p("updated version: " + vic.version + " for " + vic.replicas.length + " entries");
      }
    }
    catch(org.omg.IOP.CodecPackage.TypeMismatch ex) {
      // this would be bad
      if(DEBUG) p("bad cluster context in request target for: " + ri.operation() + "()");
    } 
    catch(org.omg.IOP.CodecPackage.FormatMismatch ex) {
      // this would also be bad
      if(DEBUG) p("bad cluster context in request target for: " + ri.operation() + "()");
    }
  }

  public void receive_exception(org.omg.PortableInterceptor.ClientRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
  {
    if(DEBUG) p("receive_exception(" + ri.operation() + ")");
    // fail over
    org.omg.CORBA.Object target = failOver(ri);
    // Throwing ForwardRequest from receive_exception makes the ORB retry the request on the backup
    // replica.
    if (target != null && target != ri.effective_target()) {
      if(DEBUG) p("failing over to: " + printObject(target));
      throw new org.omg.PortableInterceptor.ForwardRequest(target);
    }
    if(DEBUG) p("couldn't fail over");
  }

  public void receive_other(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    if(DEBUG) p("receive_other(" + ri.operation() + ")");
    // not supported
  }

  public org.omg.CORBA.Object loadBalance(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());

    // Balancing applies only to a real TargetInfo with more than one replica.
    if (ti != null && ti != TargetInfo.NULL_TARGET_INFO && !ti.onlyOneTarget()) {
      // invoking is set when a target is handed out. The next pass finds it set, clears it and
      // returns null, so the request just forwarded is not redirected again.
      if (ti.invoking()) {
        ti.setInvoking(false);
        if(DEBUG) p("already invoking");
        return null;
      }
      org.omg.CORBA.Object tar = ti.selectNextTarget();
      if (tar == null) {
        if(DEBUG) p("target for: " + ri.operation() + "() unchanged");
        return null;
      }

      ti.setInvoking(true);

      // return load-balanced target
      if(DEBUG) p("got target info for: " + ri.operation() + "()");
      return tar;
    }
    else {
      // no clustering information for ri.target, or one replica left: a target handed out by
      // failOver has arrived, so the next request is balanced again
      if (ti != null) ti.setInvoking(false);
      if(DEBUG) p("target info was null or useless");
      return null;
    }
  }

  public org.omg.CORBA.Object failOver(org.omg.PortableInterceptor.ClientRequestInfo ri)
  {
    // Only system exceptions are considered; user exceptions and other reply statuses never fail
    // over. The body is read in the system exception layout: repository id, minor code, completion
    // status.
    if (ri.reply_status() == org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value ) {
      // error: snag the Exception from the ri
      org.omg.CORBA.Any userExcept = ri.received_exception();
      // get the actual body (a CDR input stream)
      org.omg.CORBA.portable.InputStream is = userExcept.create_input_stream();
      // get repository id
      String returnRepId = is.read_string();
      // get minor code
      int minorCode = is.read_long();
      // get completion status
      int compStatus = is.read_long();
      try {
        is.close();
      } catch (java.io.IOException ioe) {
      }

      // check iff any of the following hold
      if (returnRepId.equals(COMM_FAILURE_ID) ||
          returnRepId.equals(MARSHAL_ID) ||
          returnRepId.equals(OBJECT_NOT_EXIST_ID) ||
          (returnRepId.equals(BAD_PARAM_ID) && minorCode == 1330446344)) {
        // BAD_PARAM qualifies only with this one minor code.
        if(DEBUG) p("failOver(): received " + returnRepId + " exception for " + ri.operation() + "()");
        // fail over
        TargetInfo ti = TargetInfo.findTargetInfo(ri.effective_target());
        if (ti == null || ti == TargetInfo.NULL_TARGET_INFO) {
          return null;
        }
        // The entry is looked up again under the lock because another thread may have changed or
        // removed it since the first lookup.
        synchronized(ti) {
          ti = TargetInfo.findTargetInfo(ri.effective_target());
          if (ti == null || ti == TargetInfo.NULL_TARGET_INFO) {
            return null;
          }
          // The failed replica is removed even when no fail-over follows.
          ti.removeMember(ri.effective_target());
          // Completion status COMPLETED_NO always allows a retry, COMPLETED_MAYBE only for an
          // idempotent component, and COMPLETED_YES never. An empty replica list also
          // prevents it.
          if(DEBUG) p("failOver(): " + ti.getReplicas().length + " replicas to choose from, " + compStatus + " " + ti.clusterComponent.idempotent);


          // make sure either completion status is COMPLETED_NO or that the method is idempotent
          if (ti.getReplicas() != null && ti.getReplicas().length > 0 &&
              (compStatus == org.omg.CORBA.CompletionStatus._COMPLETED_NO ||
               (compStatus == org.omg.CORBA.CompletionStatus._COMPLETED_MAYBE && ti.clusterComponent.idempotent) )) {

            // Setting invoking keeps the next send_request from load-balancing the forwarded
            // retry.
            ti.setInvoking(true);
            // return backup target
            return ti.selectFailoverTarget();
          }
          // we've been asked to fail-over, but cannot.
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Returns null only when get_effective_component reports the component absent. Decoding errors
   * propagate as the checked Codec exceptions.
   */
  private ClusterComponent getClusterComponent(org.omg.PortableInterceptor.ClientRequestInfo ri)
    throws org.omg.IOP.CodecPackage.TypeMismatch,
           org.omg.IOP.CodecPackage.FormatMismatch
  {
    try {

      if(DEBUG) p("looking for cluster component for " + printObject(ri.effective_target()));

      // Get the cluster TaggedComponent of the effective target
      org.omg.IOP.TaggedComponent clusterTaggedComp =
        ri.get_effective_component(ClusterInterceptor.TAG_WLS_CLUSTER_KEY);

      // Decode the component data with the codec into an Any and extract
      // the ClusterComponent from it.
      ClusterComponent clusterComp =
        ClusterComponentHelper.extract(
        codec.decode_value(clusterTaggedComp.component_data,
        weblogic.corba.client.cluster.ClusterComponentHelper.type()));
      if(DEBUG) p("found cluster component " + (clusterComp.replicas == null ? 0 : clusterComp.replicas.length) + " replicas, algorithm `" + clusterComp.algorithm + "', version " + clusterComp.version);

      return clusterComp;
    }
    catch ( org.omg.CORBA.BAD_PARAM ex ) {
      // this will be thrown by get_effective_component() if the component
      // doesn't exist; the minor code enforces the distinction between not
      // having the component and having a bad one
      if(ex.minor != 1330446364) {
        // bad component
        if(DEBUG) ex.printStackTrace();
        throw ex;
      }
      else {
        // didn't exist
      }
    }

    return null;
  }

  /**
   * Returns null only when the reply carries no cluster service context. Decoding errors propagate
   * as the checked Codec exceptions.
   */
  private VendorInfoCluster getClusterContext(org.omg.PortableInterceptor.ClientRequestInfo ri)
    throws org.omg.IOP.CodecPackage.TypeMismatch,
           org.omg.IOP.CodecPackage.FormatMismatch
  {
    try {
      // Get the cluster ServiceContext of the reply
      org.omg.IOP.ServiceContext clusterServiceContext =
        ri.get_reply_service_context(ClusterInterceptor.VENDOR_INFO_CLUSTER);
      
      if(DEBUG) p("found cluster context for " + ri.operation() + "()");

      // Decode the context data with the codec into an Any and extract
      // the VendorInfoCluster from it.
      VendorInfoCluster vi = 
          VendorInfoClusterHelper.extract(codec.decode_value(clusterServiceContext.context_data,
            weblogic.corba.client.cluster.VendorInfoClusterHelper.type()));
      return vi;
    } catch ( org.omg.CORBA.BAD_PARAM ex ) {
      // this will be thrown by get_reply_service_context() if the service context
      // doesn't exist; the minor code enforces the distinction between not
      // having service context and having bad service context
      if(ex.minor != 1330446362) {
        // bad service context
        if(DEBUG) ex.printStackTrace();
        throw ex;
      }
      else {
        // didn't exist
      }
    }

    return null;
  }

  protected static void p(String s)
  {
    System.err.println("<ClusterInterceptor> " + s);
  }

  private static final org.omg.CORBA.portable.Delegate delegate(org.omg.CORBA.Object obj) {
    return ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate();
  }

  /**
   * obj must be an ObjectImpl, or the casts throw ClassCastException.
   */
  final static String printObject(org.omg.CORBA.Object obj) {
    if (obj == null) return "<null>";
    StringBuffer buf = new StringBuffer();
    buf.append("<Typeids: [");
    String[] ids = ((org.omg.CORBA.portable.ObjectImpl)obj)._ids();
    // Ids are joined with "; " and no trailing separator, e.g. [A; B].
    if (ids.length > 0) {
      for (int i = 0; i < ids.length - 1; i++) {
        buf.append(ids[i]).append("; ");
      }
      buf.append(ids[ids.length - 1]);
    }
    buf.append("], Stub: ");
    buf.append(obj.getClass().getName()).append(">: ");
    buf.append(printObject(delegate(obj)));
    return buf.toString();
  }

  /**
   * The delegate is shown only as its hash code in hex, e.g. <1a2b3c>.
   */
  final static String printObject(org.omg.CORBA.portable.Delegate del) {
    StringBuffer buf = new StringBuffer();
    buf.append("<");
    buf.append(Integer.toHexString(del.hashCode()));
    buf.append(">");
    return buf.toString();
  }
}
