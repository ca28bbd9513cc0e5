package com.ixlaren.android.pe.net.crypto.util;

public class ByteConverter
{
  /**
   * Writes the int as 4 big-endian bytes at offset.
   */
  public static void intToBytes(int value, byte[] out, int offset)
  {
    out[offset] = (byte) (value >>> 24);
    out[offset + 1] = (byte) (value >>> 16);
    out[offset + 2] = (byte) (value >>> 8);
    out[offset + 3] = (byte) value;
  }
}
