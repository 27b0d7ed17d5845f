package weblogic.corba.cos.security;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * GSS-API framing of the GSSUP mechanism (CSIv2, OID 2.23.130.1.1.1): mechanism OIDs in DER,
 * initial context tokens (RFC 2743, 3.1) and exported names (RFC 2743, 3.2).
 */
public final class GSSUtil
{
  /** The DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1. */
  public static final byte[] GSSUP_MECH_OID = {
    0x06, 0x06, 0x67, (byte)0x81, 0x02, 0x01, 0x01, 0x01 };

  private GSSUtil() {}

  /** @return true if the DER-encoded OID is GSSUP's */
  public static boolean isGSSUPMech(byte[] mech)
  {
    // Compares the whole DER encoding, tag and length included. A null argument gives false.
    return Arrays.equals(GSSUP_MECH_OID, mech);
  }

  /**
   * Frames a CDR-encoded GSSUP InitialContextToken as a GSS initial context token:
   * 0x60, the DER length, the mechanism OID, the inner token.
   */
  public static byte[] getGSSUPToken(byte[] innerToken)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x60);
    // The length covers the OID and the inner token, not the 0x60 tag. 8 OID octets plus a
    // 100-octet token give 108, written as the single octet 0x6C.
    writeDERLength(out, GSSUP_MECH_OID.length + innerToken.length);
    out.write(GSSUP_MECH_OID, 0, GSSUP_MECH_OID.length);
    out.write(innerToken, 0, innerToken.length);
    return out.toByteArray();
  }

  /**
   * A GSS exported name of the GSSUP mechanism: 04 01, the OID's length in two octets, the
   * OID, the name's length in four octets, the name in UTF-8.
   */
  public static byte[] createGSSUPGSSNTExportedName(String name)
  {
    byte[] nameBytes = utf8(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x04);
    out.write(0x01);
    // write(int) keeps only the low 8 bits, so shifting without masking gives big-endian octets.
    // The 8-octet OID gives 00 08.
    out.write(GSSUP_MECH_OID.length >> 8);
    out.write(GSSUP_MECH_OID.length);
    out.write(GSSUP_MECH_OID, 0, GSSUP_MECH_OID.length);
    // The name length takes four big-endian octets: 300 gives 00 00 01 2C.
    for (int shift = 24; shift >= 0; shift -= 8) out.write(nameBytes.length >> shift);
    out.write(nameBytes, 0, nameBytes.length);
    return out.toByteArray();
  }

  /**
   * @return the name of a GSSUP exported name, or null if the bytes are not one
   */
  public static String extractGSSUPGSSNTExportedName(byte[] exported)
  {
    if (exported == null || exported.length < 4 || exported[0] != 0x04 || exported[1] != 0x01) return null;
    int oidLength = ((exported[2] & 0xff) << 8) | (exported[3] & 0xff);
    // With the 8-octet GSSUP OID, the name length sits at offsets 12 to 15 and the name starts at
    // 16.
    int nameAt = 4 + oidLength + 4;
    // Checks that the OID and length octets exist before reading them. Any mechanism other than
    // GSSUP gives null.
    if (exported.length < nameAt
        || !isGSSUPMech(Arrays.copyOfRange(exported, 4, 4 + oidLength))) return null;
    int nameLength = 0;
    for (int i = 4 + oidLength; i < nameAt; i++) nameLength = (nameLength << 8) | (exported[i] & 0xff);
    // A name shorter than its stated length gives null instead of throwing.
    if (exported.length < nameAt + nameLength) return null;
    try {
      return new String(exported, nameAt, nameLength, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static void writeDERLength(ByteArrayOutputStream out, int length)
  {
    // Short form below 128. Otherwise 0x80 plus the count of length octets, then the length
    // big-endian, so 260 gives 82 01 04.
    if (length < 0x80) {
      out.write(length);
      return;
    }
    int octets = 0;
    for (int rest = length; rest != 0; rest >>>= 8) octets++;
    out.write(0x80 | octets);
    for (int shift = (octets - 1) * 8; shift >= 0; shift -= 8) out.write(length >> shift);
  }

  private static byte[] utf8(String s)
  {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
