package com.ixlaren.android.pe.net.codec.hex;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex text to key bytes: the first 32 characters of UC give a 16-byte AES key.
 */
public class KeyDecoder
{
  public static byte[] decode(String hex) throws DecoderException
  {
    return Hex.decodeHex(hex);
  }
}
