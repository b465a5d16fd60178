/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the IV and KEY
 * strings below, and carries the ciphertext as Base64 text. Both methods return an empty string on
 * any failure, so callers cannot tell a failure from an empty result.
 */
package com.dravenex.apps.goproject.plugin;

import android.util.Base64;

import com.dravenex.apps.goproject.utility.Logcat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptGuard {
  static String IV = "193ru8ywj/101eip"; // 이 IV값을 이용하여 iv파라미터를 생성
  static String KEY = "REPLACE_WITH_KEY"; // 이 키값를 이용하여 키
  /**
   * KEY's UTF-8 bytes must be 16, 24 or 32 long and IV's exactly 16, or init throws and the result
   * is empty. The plaintext is encoded with the platform default charset.
   */
  public static String encryptPhase(String encryptString)
  {
    try
    {
      IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));
      SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      byte[] encryptionResult = cipher.doFinal(encryptString.getBytes());
      Logcat.d("encrypted string: " + Base64.encodeToString(encryptionResult, Base64.DEFAULT));
      return Base64.encodeToString(encryptionResult, Base64.DEFAULT);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }

  public static String decryptPhase(String decryptString)
  {
    try
    {
      IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));
      SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
      cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
      byte[] decryptionResult = cipher.doFinal(Base64.decode(decryptString, Base64.DEFAULT));

      // Decoded with the platform default charset, matching getBytes() in encryptPhase.
      return new String(decryptionResult);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }
}
