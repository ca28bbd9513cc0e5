package com.ixlaren.android.pe.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixlaren.android.pe.net.codec.hex.KeyDecoder;
import com.ixlaren.android.pe.net.crypto.AesCipher;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NetCodecTest
{
  @Test
  public void aesWithUcKeyRoundTripsAndIsAes128Ecb() throws Exception
  {
    // the key is the first 32 hex characters of UC; the rest of UC is not key
    byte[] key = KeyDecoder.decode("000102030405060708090a0b0c0d0e0f9999".substring(0, 32));
    byte[] block = Hex.decodeHex("00112233445566778899aabbccddeeff");
    byte[] enc = AesCipher.encrypt(block, key);
    // FIPS-197 C.1 test vector, then one PKCS5 padding block
    assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.encodeHexString(Arrays.copyOf(enc, 16)));
    assertEquals(32, enc.length);
    byte[] text = "{\"OP\":\"QC\",\"CID\":2001}".getBytes("UTF-8");
    assertArrayEquals(text, AesCipher.decrypt(AesCipher.encrypt(text, key), key));
  }

  @Test
  public void queueDropsAnIdenticalQueuedRequest()
  {
    RequestQueue queue = new RequestQueue();
    Map<String, Object> a = new HashMap<String, Object>();
    a.put("OP", "QC");
    a.put("CID", 2001);
    queue.enqueue(RequestType.POST, "http://h/game", a, true);
    queue.enqueue(RequestType.POST, "http://h/game", new HashMap<String, Object>(a), true);
    assertEquals(1, queue.getSize());
    Map<String, Object> b = new HashMap<String, Object>(a);
    b.put("CID", 2002);
    queue.enqueue(RequestType.POST, "http://h/game", b, true);
    assertEquals(2, queue.getSize());
    queue.takeRequest();
    // once taken, the same request queues again
    queue.enqueue(RequestType.POST, "http://h/game", a, true);
    assertEquals(2, queue.getSize());
  }

  @Test
  public void tableEncoderShiftsSubstitutesAddsChecksumAndBase64s()
  {
    // 'A'+3 -> table[0x44]=0x26, 'B'+3 -> table[0x45]=0x36, checksum 65+66 = 0x83
    assertEquals("JjaD", TableEncoder.encodeString("AB", 3));
    // the shift wraps at 256: 'z'(122)+200 = 322 -> index 66, table[0x42]=0x06; checksum 122
    assertEquals(new String(org.apache.commons.codec.binary.Base64.encodeBase64(new byte[] { 0x06, 122 })),
        TableEncoder.encodeString("z", 200));
    // bytes at or above 0x80 index the table unsigned: UTF-8 C3 A9 -> table[0xC3]=0x34, table[0xA9]=0x01;
    // checksum 0xC3+0xA9 wraps to 0x6C
    assertEquals(new String(org.apache.commons.codec.binary.Base64.encodeBase64(new byte[] { 0x34, 0x01, 0x6C })),
        TableEncoder.encodeString("\u00e9", 0));
  }
}
