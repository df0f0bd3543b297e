/*
 * Turns a seed string into a 128-bit AES key and keeps one encrypting and one decrypting Cipher
 * built from it, so encrypt and decrypt map Strings to Base64Codec text and back. Data can only be
 * read back with a cipher built from the same seed. Every failure, including one in the
 * constructor, is printed and swallowed, so callers see null instead of an exception.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.os.Build;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  private String seed;
  private SecretKeySpec secretKey;
  private Cipher encryptCipher;
  private Cipher decryptCipher;
  
  public AesCipher(String paramString)
  {
    this.seed = paramString;
    try
    {
      byte[] arrayOfByte = this.seed.getBytes();
      KeyGenerator localKeyGenerator = KeyGenerator.getInstance("AES");
      // The key is derived deterministically from the seed string
      SecureRandom localSecureRandom = Build.VERSION.SDK_INT >= 17 ? SecureRandom.getInstance("SHA1PRNG", "Crypto") : SecureRandom.getInstance("SHA1PRNG");
      localSecureRandom.setSeed(arrayOfByte);
      localKeyGenerator.init(128, localSecureRandom);
      this.secretKey = new SecretKeySpec(localKeyGenerator.generateKey().getEncoded(), "AES");
      this.encryptCipher = Cipher.getInstance("AES");
      // Mode 1 is Cipher.ENCRYPT_MODE and the 2 used for decryptCipher is DECRYPT_MODE; the bare
      // "AES" transformation leaves mode and padding to the provider default.
      this.encryptCipher.init(1, this.secretKey);
      this.decryptCipher = Cipher.getInstance("AES");
      this.decryptCipher.init(2, this.secretKey);
      return;
    }
    catch (Exception localException)
    {
      // When setup fails the cipher fields stay null, so later encrypt and decrypt calls fail
      // inside their own try blocks and return null.
      localException.printStackTrace();
    }
  }
  
  public final String encrypt(String paramString)
  {
    try
    {
      byte[] arrayOfByte1 = paramString.getBytes();
      byte[] arrayOfByte2 = this.encryptCipher.doFinal(arrayOfByte1);
      String str = Base64Codec.encode(arrayOfByte2);
      return str;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
  
  public final String decrypt(String paramString)
  {
    try
    {
      byte[] arrayOfByte1 = Base64Codec.decode(paramString);
      byte[] arrayOfByte2 = this.decryptCipher.doFinal(arrayOfByte1);
      String str = new String(arrayOfByte2);
      return str;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
}
