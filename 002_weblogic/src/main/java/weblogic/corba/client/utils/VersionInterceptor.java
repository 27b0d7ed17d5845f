package weblogic.corba.client.utils;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

import weblogic.corba.client.Version;

/**
 * Sends the client's version with every request: service context VENDOR_INFO_VERSION, a CDR
 * encapsulation of the octets MAJOR, MINOR, SERVICEPACK.
 */
public final class VersionInterceptor extends LocalObject implements ClientRequestInterceptor
{
  public static final String NAME = "VersionInterceptor";
  public static final int VENDOR_INFO_VERSION = 0x42454101;

  private final ServiceContext versionContext;

  public VersionInterceptor(Codec codec)
  {
    // Encoded once, and the same ServiceContext is sent with every request.
    try {
      Any any = ORB.init().create_any();
      OctetSeqHelper.insert(any, new byte[] { Version.MAJOR, Version.MINOR, Version.SERVICEPACK });
      versionContext = new ServiceContext(VENDOR_INFO_VERSION, codec.encode_value(any));
    } catch (InvalidTypeForEncoding ex) {
      // An encoding failure surfaces here, at construction, as INTERNAL rather than on each
      // request.
      throw new org.omg.CORBA.INTERNAL(ex.getMessage());
    }
  }

  public String name() { return NAME; }

  public void destroy() {}

  public void send_request(ClientRequestInfo ri)
  {
    // true replaces a version context already on this request instead of raising BAD_INV_ORDER.
    ri.add_request_service_context(versionContext, true);
  }

  public void send_poll(ClientRequestInfo ri) {}

  public void receive_reply(ClientRequestInfo ri) {}

  public void receive_exception(ClientRequestInfo ri) {}

  public void receive_other(ClientRequestInfo ri) {}
}
