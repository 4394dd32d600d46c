/*
 * Encrypts and decrypts strings and byte arrays with DES through one lazily created instance. The
 * key string comes from a native method in the cipher-jni library, which is loaded when the class
 * initializes. The constructor builds both ciphers from that key. String encryption returns
 * lowercase hex of the ciphertext, and decrypt parses the hex pairs back into bytes before
 * deciphering.
 */
package com.lorrivel;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

  private static CipherUtils instance;
  private Cipher encryptCipher = null;
  private Cipher decryptCipher = null;

  private CipherUtils() {
    String keyString = getCipherKeyFromJNI();
    try {
      // 生成密钥
      Key key = createDesKey(keyString.getBytes());
      // 加密
      encryptCipher = Cipher.getInstance("DES");
      encryptCipher.init(Cipher.ENCRYPT_MODE, key);
      // 解密
      decryptCipher = Cipher.getInstance("DES");
      decryptCipher.init(Cipher.DECRYPT_MODE, key);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private String bytesToHex(byte[] bytes) throws Exception {
    //一个字节的数，
    // 转成16进制字符串
    int len = bytes.length;
    StringBuffer ret = new StringBuffer(2*len);

    for (int i = 0; i < len; i++) {
      int intTmp ;

      intTmp = bytes[i];
      // Maps a negative byte into 0 to 255; for example, -1 becomes 255, which is written as "ff".
      while (intTmp < 0) {
        intTmp = intTmp + 256;
      }
      //0到16之间的数值，
      // 可以补一个0，凑成2位
      if (intTmp < 16) {
        ret.append("0");
      }

      ret.append(Integer.toString(intTmp, 16));
    }

    return ret.toString();
  }


  public static CipherUtils getInstance() {
    if (instance == null) {
      try {
        instance = new CipherUtils();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return instance;
  }
  private Key createDesKey(byte[] byteKey) throws Exception {
    // 创建一个空的八位字节数组（默认值为零）
    byte[] byteTemp = new byte[8];
    // 将原始字节数组转换为8位

    for (int i = 0; (i < byteKey.length) && (i < byteTemp.length); i++) {
      byteTemp[i] = byteKey[i];
    }
    // 生成密钥
    return new SecretKeySpec(byteTemp, "DES");
  }

  private byte[] hexToBytes(String strHex) throws Exception {
    //不能为奇数
    byte[] strHexBytes = strHex.getBytes();
    int lens = strHexBytes.length;
    byte[] ret = new byte[ lens / 2];

    for (int i = 0; i < lens; i=i+2) {
      String str = new String(strHexBytes,i,2);
      // Each pair of hex digits becomes one byte; for example, "ff" parses to 255 and the cast
      // gives -1, undoing bytesToHex.
      ret[i/2] = (byte)Integer.parseInt(str, 16);
    }

    return ret;
  }

  public String decrypt(String message) throws Exception {
    byte[] bytesrc = hexToBytes(message);
    Cipher cipher = decryptCipher;
    byte[] retByte = cipher.doFinal(bytesrc);
    // Decodes with the platform default charset, the same one encrypt uses in getBytes.
    return new String(retByte);
  }

  public byte[] decryptBytes(byte[] bytes) throws Exception {
    byte[] retByte = decryptCipher.doFinal(bytes);
    return retByte;
  }

  public String encrypt(String message) throws Exception {
    byte[] retByte = encryptBytes(message.getBytes());
    return bytesToHex(retByte);
  }

  public byte[] encryptBytes(byte[] bytes) throws Exception {
    byte[] retByte = encryptCipher.doFinal(bytes);
    return retByte;
  }

  public static native String getCipherKeyFromJNI();

  static {
    System.loadLibrary("cipher-jni");
  }

}
