package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

import weblogic.corba.cos.security.GSSUtil;
import weblogic.security.auth.login.PasswordCredential;

/**
 * <code>EstablishContextImpl</code> is a wrapper class around the
 * CORBA IDL struct EstablishContext.
 *
 */

public class EstablishContextImpl {

    private static final boolean DEBUG = false;

    /**
     *  Create an establish context message
     *
     * @param mechImpl - the supported mechanisms from the address to which we're
     * connecting.
     * @param subject - the subject we want to create a context for.
     */
    public EstablishContextImpl (
                               CompoundSecMechListImpl mechImpl,
                               Subject subject,
                               Codec codec)
        throws InvalidTypeForEncoding, FormatMismatch,
               UnsupportedEncodingException {

        //Get the client context id
        ClientSecurityContext csc = ClientSecurityContext.allocateClientContext(subject);
        ctx.client_context_id = csc.getContextId();
        ctx.authorization_token = new AuthorizationElement[] {};
        ctx.identity_token = new IdentityToken();
        // no identity and no authentication token unless a branch below gives one
        ctx.identity_token.absent(true);
        // Empty rather than null, so the struct can still be encoded when no authentication token
        // is built.
        ctx.client_authentication_token = new byte[0];

        //First try to find the username/password.
        PasswordCredential upcred=null;
        // With a null subject no password is looked for. Private credentials are searched only
        // when the subject has no public PasswordCredential.
        if (subject != null) {
            Iterator it = subject.getPublicCredentials(PasswordCredential.class)
                .iterator();
            if (it.hasNext()) {
                upcred = (PasswordCredential)it.next();
            } else {
                try {
                    it =
                    subject.getPrivateCredentials(PasswordCredential.class)
                        .iterator();
                    if (it.hasNext()) {
                        upcred = (PasswordCredential)it.next();
                    }
                } catch (AccessControlException ac) {
                    //ignore if we don't have permissions to scan the
                    //private credentials.
                }
            }
        }

        String targetName = null;
        boolean useGSSUP = mechImpl.hasGSSUP();
        boolean forwardId = mechImpl.hasGSSUPIdentity();

        // The target name is read whenever GSSUP is offered, so it can qualify an asserted
        // identity below even when no password is sent.
        if (useGSSUP) {
            targetName = GSSUtil.extractGSSUPGSSNTExportedName(
                                   mechImpl.getGSSUPTargetName());
        }

        // Username/password authentication takes precedence. Identity assertion is used only when
        // GSSUP is not offered or no PasswordCredential was found.
        if (useGSSUP && upcred != null) {
            //create the username/password
            byte[] gname = mechImpl.getGSSUPTargetName();

            // Username and password are sent as UTF-8 bytes, which is why the constructor declares
            // UnsupportedEncodingException.
            InitialContextToken ict = new InitialContextToken(
                                               upcred.getUsername().getBytes("UTF8"),
                                               upcred.getPassword().getBytes("UTF8"),
                                               gname);

            Any ictAny = ORB.init().create_any();
            InitialContextTokenHelper.insert(ictAny,ict);

            ctx.client_authentication_token =
                GSSUtil.getGSSUPToken(codec.encode_value(ictAny));

            ctx.identity_token.absent(true);
        } else if (forwardId) {
            if (subject == null) {
                //This is an anonymous client - so set the identity to the ANON principal.
                ctx.identity_token.anonymous(true);
            } else {
                //use the first principal in this subject.
                Iterator it = subject.getPrincipals(Principal.class).iterator();
                // A subject without principals leaves the identity token absent.
                if (it.hasNext()) {
                    Principal p = (Principal)it.next();
                    String name = p.getName();
                    //qualify the name with the target's name when it is known.
                    if (targetName != null) {
                        // For example, principal "user" with target name "realm" is asserted as
                        // "user@realm".
                        name += "@" + targetName;
                    }
                    byte[] gname = GSSUtil.createGSSUPGSSNTExportedName(name);
                    ctx.identity_token.principal_name(gname);
                }
            }
        }
    }

    public final EstablishContext getContext() { return ctx; }

    private static void p(String s) {
        System.out.println("<EstablishContextImpl>: " + s);
    }

    private EstablishContext ctx = new EstablishContext();
}
