package com.welletro.filebrowserfull.secure;

import android.content.Context;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;

public class Crypto {
  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  public static AESObfuscator obfuscatorInstance = null;
  private static Object LOCK = new Object();
  public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
                                                0, 0, 0, 0, 0, 0,
                                                0, 0, 0, 0,
                                                0, 0, 0, 0 };

  public static AESObfuscator getObfuscatorInstance(Context ctx) {
    // The outer check skips locking once the instance is set. The inner check stops two threads
    // that both passed the outer check from each building an instance.
    if (obfuscatorInstance == null) {
      synchronized (LOCK) {
        if (obfuscatorInstance == null) {
          // The obfuscator is keyed on the salt, the package name and the device id
          String deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                                                      Settings.Secure.ANDROID_ID);
          obfuscatorInstance = new AESObfuscator(SALT, ctx.getPackageName(),
                                                 deviceId);
        }
      }
    }
    return obfuscatorInstance;
  }

  /**
   * Synchronized on the Crypto class, so encrypt and decrypt calls never overlap.
   */
  public static synchronized String encrypt(String original) throws Exception {
    return obfuscatorInstance.obfuscate(original);
  }

  public static synchronized String decrypt(String secured) throws Exception {
    return obfuscatorInstance.unobfuscate(secured);
  }

}
