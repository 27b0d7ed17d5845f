package weblogic.corba.client.naming;

import weblogic.rmi.extensions.server.ReferenceHelper;

/**
 * The client's reference helper, installed at start.
 */
public class ReferenceHelperImpl extends ReferenceHelper
{
}
