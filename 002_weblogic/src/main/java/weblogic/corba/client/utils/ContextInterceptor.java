package weblogic.corba.client.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringSeqHelper;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextOutput;
import weblogic.workarea.spi.WorkContextEntry;

/**
 * Sends the calling thread's work contexts (those whose propagation mode is not 0) with each
 * request: service context VENDOR_INFO_WORK_AREA, a CDR encapsulation of a string sequence in
 * which each entry writes its name, its mode and its context, numbers as decimal strings.
 */
public final class ContextInterceptor extends LocalObject implements ClientRequestInterceptor
{
  public static final String NAME = "ContextInterceptor";
  public static final int VENDOR_INFO_WORK_AREA = 0x42454102;

  private final Codec codec;

  public ContextInterceptor(Codec codec, DynAnyFactory dynAnyFactory)
  {
    this.codec = codec;
  }

  public String name() { return NAME; }

  public void destroy() {}

  public void send_request(ClientRequestInfo ri)
  {
    final List<String> data = new ArrayList<String>();
    WorkContextOutput out = new WorkContextOutput() {
      // Every write adds one string entry. writeInt(7) adds "7", so numbers travel as decimal
      // text.
      public void writeUTF(String s) { data.add(s); }
      public void writeInt(int i) { data.add(Integer.toString(i)); }
    };
    try {
      for (WorkContextEntry entry : WorkContextHelper.getWorkContextHelper().getEntries()) {
        // Entries with propagation mode 0 are never sent.
        if (entry.getPropagationMode() != 0) entry.write(out);
      }
      // A request gets no work-area context when nothing was written.
      if (data.isEmpty()) return;
      // The no-argument ORB.init() returns the singleton ORB, which can only create Anys and
      // TypeCodes. That is all it is used for here.
      Any any = ORB.init().create_any();
      StringSeqHelper.insert(any, data.toArray(new String[data.size()]));
      // true replaces a context of this id already on the request instead of raising
      // BAD_INV_ORDER.
      ri.add_request_service_context(new ServiceContext(VENDOR_INFO_WORK_AREA, codec.encode_value(any)), true);
    } catch (IOException ex) {
      // Checked exceptions cannot leave send_request, so they are rethrown as MARSHAL.
      throw new org.omg.CORBA.MARSHAL(ex.getMessage());
    } catch (InvalidTypeForEncoding ex) {
      throw new org.omg.CORBA.MARSHAL(ex.getMessage());
    }
  }

  public void send_poll(ClientRequestInfo ri) {}

  public void receive_reply(ClientRequestInfo ri) {}

  public void receive_exception(ClientRequestInfo ri) {}

  public void receive_other(ClientRequestInfo ri) {}
}
