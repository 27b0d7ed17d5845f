package weblogic.corba.client.security;

import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.cos.security.GSSUtil;

/**
 *  Provides access to the IIOP CompoundSecMechList component.
 */
public class CompoundSecMechListImpl {

    private static final boolean DEBUG = false;

    /**
     * @param mechList - the CSIIOP CompoudSecMechList crated from the tagged
     * component
     * @param codec - also passed in is the codec for this compoudSecMechList
     */
    public CompoundSecMechListImpl(
        CompoundSecMechList mechList,
        Codec codec)
    {
        this.mechList = mechList;
        this.codec = codec;
    }

    /**
     * Is there a GSSUP mechanisn in this address?
     */
    public final boolean hasGSSUP() {
        // A null mechanism list gives false. An entry counts only if it has an authentication
        // layer with nonzero target_supports and a GSSUP client mechanism.
        if (mechList.mechanism_list != null) {
            for(int i = 0; i<mechList.mechanism_list.length;i++) {
                AS_ContextSec r = mechList.mechanism_list[i].as_context_mech;
                if (r != null) {
                    if (r.target_supports != 0 &&
                        GSSUtil.isGSSUPMech(r.client_authentication_mech))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Does the mechanism support identity assertion with a
     * GSSUP naming mechanism?
     */
    public final boolean hasGSSUPIdentity() {
        if (mechList.mechanism_list != null) {
            for(int i = 0; i<mechList.mechanism_list.length;i++) {
                SAS_ContextSec s = mechList.mechanism_list[i].sas_context_mech;
                if (s != null) {
                    // Only mechanisms with the IdentityAssertion bit in target_supports are
                    // checked for a GSSUP naming mechanism. The first match returns true.
                    if ((s.target_supports & IdentityAssertion.value) != 0) {

                        for(int k = 0; k<s.supported_naming_mechanisms.length; k++)
                            if (GSSUtil.isGSSUPMech(s.supported_naming_mechanisms[k]))
                                return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     *  Get the GSSUP target_name.  The contents is a valid GSSUP
     *  exported name.
     */
    public final byte[] getGSSUPTargetName() {
        if (mechList.mechanism_list != null) {
            for(int i = 0; i<mechList.mechanism_list.length;i++) {
                // Returns the target name of the first mechanism that has one, whether or not that
                // mechanism is GSSUP. Returns null when no mechanism has one.
                if (mechList.mechanism_list[i].as_context_mech.target_name != null) {
                    return mechList.mechanism_list[i].as_context_mech.target_name;
                }
            }
        }
        return null;
    }

    /**
     *  Returns the host name associated with the TAG_TLS_COMPONENT.
     *  Note that this method assumes there is only one host per
     *  address in the IOR.  If this is an issue,  this class will have to
     *  be redesigned.
     */
    public final String getSecureHost(){
        TLS_SEC_TRANS tls = getTLSSecTrans();
        // Only the first TLS address is used. If the component is absent or has an empty address
        // list, the result is null.
        if (tls != null && (tls.addresses.length > 0))
            return tls.addresses[0].host_name;
        return  null;
    }

    /**
     *  Returns the port number associated with the TAG_TLS_COMPONENT.
     *  Note that this method assumes there is only one host per
     *  address in the IOR.  If this is an issue,  this class will have to
     *  be redesigned.
     */
    public final int getSecurePort() {
        TLS_SEC_TRANS tls = getTLSSecTrans();
        if (tls != null && (tls.addresses.length > 0))
            return tls.addresses[0].port;
        // -1 means no TLS address is known.
        return -1;
    }

    /**
     *  Return the TLS_SEC_TRANS component, decoded from the mechanism list
     *  on first use.  If more than one is defined, the last one that is
     *  decoded successfully is kept.
     */
    public TLS_SEC_TRANS getTLSSecTrans() {
        // A decoded value is cached in tlsSecTrans, so later calls skip decoding. While nothing
        // has decoded, every call rescans the list.
        if (tlsSecTrans == null && mechList.mechanism_list != null) {
            for(int i = 0; i<mechList.mechanism_list.length;i++) {
                TaggedComponent tc = mechList.mechanism_list[i].transport_mech;
                if (tc.tag == TAG_TLS_SEC_TRANS.value) {
                    // A component that fails to decode is skipped, and any earlier result stays in
                    // place.
                    try {
                        tlsSecTrans = TLS_SEC_TRANSHelper.extract(
                                           codec.decode_value(tc.component_data
                                           ,TLS_SEC_TRANSHelper.type()));
                    } catch (FormatMismatch e ) {}
                      catch (TypeMismatch e) {}
                }
            }
        }
        return tlsSecTrans;
    }

    protected static void p(String s) {
        System.out.println("<CompoundSecMechListImpl>: " +s);
    }

    private CompoundSecMechList mechList;
    private TLS_SEC_TRANS tlsSecTrans;
    private Codec codec;


    //hardcoded
    private static final int SUPPORTED_TYPES = 15;

}
