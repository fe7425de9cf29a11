/*
 * Stores pairing data in private SharedPreferences named "family", with the device token encrypted
 * by AES-GCM under an Android Keystore key created on first use. save writes url, name, ciphertext
 * and IV in one synchronous commit; token decrypts with the stored IV.
 */
package cn.eldevan.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureSettings {
  private final SharedPreferences prefs;

  SecureSettings(Context c) { prefs = c.getSharedPreferences("family", Context.MODE_PRIVATE); }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
    // The key is generated once under this alias and reused on every later call.
    if (!store.containsAlias("family-device")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder("family-device", KeyProperties.PURPOSE_ENCRYPT
        | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey)store.getKey("family-device", null);
  }

  void save(String serviceUrl, String deviceName, String deviceToken) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher chooses one; it is read back with getIV and stored beside the
    // ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String secret = Base64.encodeToString(cipher.doFinal(deviceToken.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
    // commit is synchronous, so a failed write surfaces as an exception to the caller.
    if (!prefs.edit().putString("url", serviceUrl).putString("name", deviceName).putString("token", secret)
      .putString("iv", iv).commit()) throw new Exception("手机无法保存配对，请重试");
  }

  String token() {
    // Returns null when nothing has been saved yet.
    if (!prefs.contains("token")) return null;
    // Any decryption failure, such as a missing key or altered data, clears all stored settings
    // and returns null, leaving the device unpaired.
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Uses a 128-bit authentication tag together with the IV saved by save.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
      byte[] raw = Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP);
      return new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
    } catch (Exception error) { clear(); return null; }
  }

  String url() { return prefs.getString("url", ""); }
  /**
   * Falls back to a default name when none has been saved.
   */
  String name() { return prefs.getString("name", "我的手机"); }
  void clear() { prefs.edit().clear().apply(); }
}
