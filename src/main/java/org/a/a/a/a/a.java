package org.a.a.a.a;

import org.apache.commons.codec.binary.Base64;

/**
 * The Base64 codec under the name TableEncoder, FightActivity and WorldActivity import; hands on
 * to commons-codec.
 */
public class a
{
  public static byte[] a(byte[] data)
  {
    return Base64.encodeBase64(data);
  }
}
