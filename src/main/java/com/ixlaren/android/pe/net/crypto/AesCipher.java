package com.ixlaren.android.pe.net.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) of a request or reply body with a 16-byte key.
 */
public class AesCipher
{
  public static byte[] encrypt(byte[] plain, byte[] key) throws Exception
  {
    return run(Cipher.ENCRYPT_MODE, plain, key);
  }

  public static byte[] decrypt(byte[] data, byte[] key) throws Exception
  {
    return run(Cipher.DECRYPT_MODE, data, key);
  }

  private static byte[] run(int mode, byte[] data, byte[] key) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"));
    return cipher.doFinal(data);
  }
}
