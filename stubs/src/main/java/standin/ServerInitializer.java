// Stand-in server's interceptors (see AppServer): its IORs carry a CSIv2 mechanism list
// (component 33: GSSUP authentication, identity assertion, target name "standin"), and it
// reads what the client's interceptors send: the OTS transaction (context 0), CSIv2 (15:
// EstablishContext answered with a stateful CompleteEstablishContext, MessageInContext,
// ContextError for a context it does not know), the client's version and its work contexts.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ServerInitializer extends LocalObject implements ORBInitializer
{
    static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte)0x81, 0x02, 0x01, 0x01, 0x01 };
    static final int VERSION_CONTEXT = 0x42454101;
    static final int WORK_AREA_CONTEXT = 0x42454102;

    /** The TLS address that the ORB being made puts in its IORs, if it listens over TLS. */
    static final ThreadLocal<TransportAddress> tlsAddress = new ThreadLocal<TransportAddress>();

    /** The cluster component that the POA being created puts in its IORs. */
    static final ThreadLocal<Any> clusterComponent = new ThreadLocal<Any>();

    /** The CSIv2 client contexts established here. */
    static final Set<Long> contexts = ConcurrentHashMap.newKeySet();

    public void pre_init(ORBInitInfo info) {}

    public void post_init(ORBInitInfo info)
    {
        try {
            Codec codec = info.codec_factory().create_codec(new Encoding((short)0, (byte)1, (byte)2));
            info.add_ior_interceptor(new Components(codec, tlsAddress.get()));
            info.add_server_request_interceptor(new Contexts(codec));
        } catch (Exception ex) {
            throw new org.omg.CORBA.INTERNAL(ex.toString());
        }
    }

    /** A GSS exported name of the GSSUP mechanism (RFC 2743, 3.2). */
    static byte[] exportedName(String name)
    {
        byte[] bytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4); out.write(1); out.write(0); out.write(GSSUP_OID.length);
        out.write(GSSUP_OID, 0, GSSUP_OID.length);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(bytes.length >> shift);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    static String nameOf(byte[] exported)
    {
        int at = 4 + GSSUP_OID.length + 4;
        return new String(exported, at, exported.length - at, java.nio.charset.StandardCharsets.UTF_8);
    }

    static class Components extends LocalObject implements IORInterceptor
    {
        private final Codec codec;
        private final TaggedComponent transport;

        /** TAG_TLS_SEC_TRANS with the TLS address, if there is one; else TAG_NULL_TAG. */
        Components(Codec codec, TransportAddress tls) throws Exception
        {
            this.codec = codec;
            if (tls == null) {
                transport = new TaggedComponent(34, new byte[0]);
            } else {
                Any any = org.omg.CORBA.ORB.init().create_any();
                TLS_SEC_TRANSHelper.insert(any, new TLS_SEC_TRANS((short)(2 | 4 | 32), (short)(2 | 4), new TransportAddress[] { tls }));
                transport = new TaggedComponent(36, codec.encode_value(any));
            }
        }

        public void establish_components(IORInfo info)
        {
            CompoundSecMech mech = new CompoundSecMech((short)0, transport,
                new AS_ContextSec((short)64, (short)0, GSSUP_OID, exportedName("standin")),
                new SAS_ContextSec((short)0x400, (short)0, new ServiceConfiguration[0], new byte[][] { GSSUP_OID }, 2));
            Any any = org.omg.CORBA.ORB.init().create_any();
            CompoundSecMechListHelper.insert(any, new CompoundSecMechList(true, new CompoundSecMech[] { mech }));
            try {
                info.add_ior_component(new TaggedComponent(33, codec.encode_value(any)));
                if (clusterComponent.get() != null) {
                    info.add_ior_component(new TaggedComponent(Cluster.CLUSTER_TAG, codec.encode_value(clusterComponent.get())));
                }
            } catch (Exception ex) {
                throw new org.omg.CORBA.INTERNAL(ex.toString());
            }
        }

        public String name() { return "standin-components"; }

        public void destroy() {}
    }

    static class Contexts extends LocalObject implements ServerRequestInterceptor
    {
        private final Codec codec;

        Contexts(Codec codec) { this.codec = codec; }

        private ServiceContext context(ServerRequestInfo ri, int id)
        {
            try {
                return ri.get_request_service_context(id);
            } catch (BAD_PARAM absent) {
                return null;
            }
        }

        public void receive_request_service_contexts(ServerRequestInfo ri)
        {
            try {
                ServiceContext tx = context(ri, 0);
                if (tx != null) {
                    PropagationContext pc = PropagationContextHelper.extract(
                        codec.decode_value(tx.context_data, PropagationContextHelper.type()));
                    AppServer.say("transaction otid " + hex(pc.current.otid.tid));
                }
                ServiceContext version = context(ri, VERSION_CONTEXT);
                if (version != null) {
                    byte[] v = OctetSeqHelper.extract(codec.decode_value(version.context_data, OctetSeqHelper.type()));
                    AppServer.say("client version " + v[0] + "." + v[1] + "." + v[2]);
                }
                ServiceContext work = context(ri, WORK_AREA_CONTEXT);
                if (work != null) {
                    String[] w = StringSeqHelper.extract(codec.decode_value(work.context_data, StringSeqHelper.type()));
                    AppServer.say("work context " + Arrays.toString(w));
                }
                ServiceContext cluster = context(ri, Cluster.CLUSTER_TAG);
                if (cluster != null) {
                    Any vic = codec.decode_value(cluster.context_data, org.omg.CORBA.ORB.init().create_struct_tc(
                        "IDL:standin/VendorInfoCluster:1.0", "VendorInfoCluster", new org.omg.CORBA.StructMember[] {
                            new org.omg.CORBA.StructMember("version", org.omg.CORBA.ORB.init().get_primitive_tc(
                                org.omg.CORBA.TCKind.tk_longlong), null) }));
                    AppServer.say("cluster version " + vic.create_input_stream().read_longlong());
                }
                ServiceContext sas = context(ri, 15);
                if (sas != null) {
                    security(ri, SASContextBodyHelper.extract(codec.decode_value(sas.context_data, SASContextBodyHelper.type())));
                }
            } catch (org.omg.CORBA.SystemException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new org.omg.CORBA.MARSHAL(ex.toString());
            }
        }

        private void security(ServerRequestInfo ri, SASContextBody body) throws Exception
        {
            SASContextBody reply = new SASContextBody();
            if (body.discriminator() == 5) {
                long id = body.in_context_msg().client_context_id;
                if (!contexts.contains(id)) {
                    AppServer.say("no security context " + id);
                    reply.error_msg(new ContextError(id, 4, 1, new byte[0]));
                    replyWith(ri, reply);
                    throw new NO_PERMISSION("no security context " + id);
                }
                // The client's discard_context flag is ignored here, so the context always stays
                // in contexts; under CSIv2 a target drops a context when that flag is true.
                AppServer.say("MessageInContext " + id);
                return;
            }
            EstablishContext establish = body.establish_msg();
            if (establish.client_authentication_token.length > 0) {
                InitialContextToken token = InitialContextTokenHelper.extract(codec.decode_value(
                    inner(establish.client_authentication_token), InitialContextTokenHelper.type()));
                AppServer.say("GSSUP user " + new String(token.username, "UTF-8")
                              + " with a password of " + token.password.length + " bytes for " + nameOf(token.target_name));
            }
            if (establish.identity_token.discriminator() == 2) {
                AppServer.say("identity asserted " + nameOf(establish.identity_token.principal_name()));
            }
            // Every EstablishContext is kept and answered as stateful, even a client_context_id of
            // 0; CSIv2 treats 0 as a stateless request that the target does not retain.
            contexts.add(establish.client_context_id);
            reply.complete_msg(new CompleteEstablishContext(establish.client_context_id, true, new byte[0]));
            replyWith(ri, reply);
        }

        private void replyWith(ServerRequestInfo ri, SASContextBody body) throws Exception
        {
            Any any = org.omg.CORBA.ORB.init().create_any();
            SASContextBodyHelper.insert(any, body);
            ri.add_reply_service_context(new ServiceContext(15, codec.encode_value(any)), true);
        }

        /** The inner token of a GSS initial context token: past 0x60, its length and the OID. */
        private static byte[] inner(byte[] token)
        {
            int at = 1;
            int length = token[at++] & 0xff;
            if (length >= 0x80) at += length & 0x7f;
            at += GSSUP_OID.length;
            return Arrays.copyOfRange(token, at, token.length);
        }

        private static String hex(byte[] bytes)
        {
            StringBuilder answer = new StringBuilder();
            for (byte b : bytes) answer.append(String.format("%02x", b));
            return answer.toString();
        }

        public void receive_request(ServerRequestInfo ri) {}

        public void send_reply(ServerRequestInfo ri)
        {
            Cluster cluster = Cluster.current;
            if (cluster == null) return;
            try {
                ri.add_reply_service_context(new ServiceContext(Cluster.CLUSTER_TAG, cluster.replyContext(codec)), true);
            } catch (Exception ex) {
                throw new org.omg.CORBA.MARSHAL(ex.toString());
            }
        }

        public void send_exception(ServerRequestInfo ri) {}

        public void send_other(ServerRequestInfo ri) {}

        public String name() { return "standin-contexts"; }

        public void destroy() {}
    }
}
