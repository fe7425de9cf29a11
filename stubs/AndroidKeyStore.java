// Stand-in for Android's key store provider, which Robolectric lacks: AES keys under the alias that
// KeyGenParameterSpec names, in memory. install() puts it in place.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStore extends Provider {
    static final Map<String, Key> keys = new Hashtable<>();

    AndroidKeyStore() {
        super("AndroidKeyStore", "1", "stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() { Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStore()); }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public int engineSize() { return keys.size(); }
        public void engineLoad(InputStream in, char[] password) {}
        public void engineStore(OutputStream out, char[] password) {}
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        public void engineSetCertificateEntry(String alias, Certificate certificate) {}
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate certificate) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;
        protected void engineInit(SecureRandom random) {}
        protected void engineInit(int size, SecureRandom random) {}
        /**
         * Only the alias is read from the spec; its purposes, modes and size are ignored. Every
         * key is 32 random bytes whose encoding can be read, whereas Android's key store enforces
         * those limits and never gives out key bytes.
         */
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES"); keys.put(alias, key); return key;
        }
    }
}
