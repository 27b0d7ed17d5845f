package weblogic.corba.iiop.http;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * The pieces of the HTTP tunnel protocol that TunneledSocketImpl speaks: the query of its
 * send and receive requests, the parameters of a login reply (name=value lines), custom
 * request headers (name=value pairs separated by ';'), and draining replies.
 */
public final class TunnelUtils
{
  private static final Random random = new Random();

  private TunnelUtils() {}

  /** @return a number that keeps each tunnel URL from being answered from a cache */
  public static int getNextRandom()
  {
    // Ranges from 0 to Integer.MAX_VALUE - 1, so the query never carries a minus sign.
    return random.nextInt(Integer.MAX_VALUE);
  }

  /** @return the query of a send or receive request on the tunnel connection connectionID */
  public static String getRequestArgs(String connectionID)
  {
    try {
      // connectionID is URL-encoded so that '&' or '=' in it cannot split the query. A null ID
      // throws NullPointerException.
      return "?connectionID=" + URLEncoder.encode(connectionID, "UTF-8") + "&rand=" + getNextRandom();
    } catch (java.io.UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** @return the name=value pairs, separated by ';', of spec; null for a null spec */
  public static Properties getProperties(String spec)
  {
    if (spec == null) return null;
    Properties props = new Properties();
    StringTokenizer pairs = new StringTokenizer(spec, ";");
    while (pairs.hasMoreTokens()) {
      String pair = pairs.nextToken();
      int eq = pair.indexOf('=');
      // Pairs without '=' or with an empty name are skipped, and names and values are trimmed. "a
      // = b ;c" gives only a=b, and a later duplicate name overwrites an earlier one.
      if (eq > 0) props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }
    return props;
  }

  /** Sets each of the properties as a request header of the connection. */
  public static void setCustomRequestProperties(Properties headers, URLConnection conn)
  {
    if (headers == null) return;
    for (String name : headers.stringPropertyNames()) {
      // setRequestProperty replaces a header of the same name. It throws IllegalStateException
      // once the connection is made.
      conn.setRequestProperty(name, headers.getProperty(name));
    }
  }

  /** @return the name=value lines of a login reply's body */
  public static Properties readConnectionParams(DataInputStream data) throws IOException
  {
    Properties params = new Properties();
    // Read as UTF-8 to the end of the stream. Unlike getProperties, nothing is trimmed, and a
    // value may itself contain '='.
    BufferedReader lines = new BufferedReader(new InputStreamReader(data, "UTF-8"));
    String line;
    while ((line = lines.readLine()) != null) {
      int eq = line.indexOf('=');
      if (eq > 0) params.setProperty(line.substring(0, eq), line.substring(eq + 1));
    }
    return params;
  }

  /** Reads what is left of a reply and closes it; a null stream is ignored. */
  public static void drainStream(InputStream in)
  {
    if (in == null) return;
    try {
      byte[] buffer = new byte[1024];
      // Read errors are ignored, and the stream is closed in every case.
      while (in.read(buffer) >= 0) { }
    } catch (IOException ignore) {
    } finally {
      try { in.close(); } catch (IOException ignore) { }
    }
  }
}
