/*
 * Holds the client version as major, minor and service-pack bytes.
 */
package weblogic.corba.client;

public interface Version
{
  public static final byte MINOR = 0;
  public static final byte MAJOR = 9;
  public static final byte SERVICEPACK = 0;
  public static final String VERSION_STRING = "9.0.0.0";
}
