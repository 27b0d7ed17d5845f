/*
 * Bidirectional ORB socket factory whose sockets come from an HTTP tunneling factory.
 */
package weblogic.corba.client.http;

import weblogic.corba.client.iiop.BiDirORBSocketFactory;

public class TunneledORBSocketFactory extends BiDirORBSocketFactory {

	public TunneledORBSocketFactory() {
		super(new TunneledSocketFactory());
	}

}
