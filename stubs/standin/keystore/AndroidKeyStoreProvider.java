/*
 * Stand-in for the device's key store, the "AndroidKeyStore" JCA provider. Robolectric has none,
 * and the secured preference store library (online.devliving:securedpreferencestore) asks for one.
 * It does what the library asks of it: a KeyStore, and an AES KeyGenerator taking a
 * KeyGenParameterSpec. As on a device, the keys stay inside the store (held in this process's
 * memory): a generated key is a handle without key material, the AES/GCM cipher that uses it runs
 * here, and once its entry is deleted the handle fails with InvalidKeyException.
 * The start and the tests register it with install() (the device's part).
 */
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's key store");
        // Only these three services exist; a device's AndroidKeyStore also generates RSA and EC
        // key pairs, which give NoSuchAlgorithmException here.
        putService(new StandInService(this, "KeyStore", NAME, StoreSpi.class, StoreSpi::new));
        putService(new StandInService(this, "KeyGenerator", "AES", AesKeyGenerator.class, AesKeyGenerator::new));
        putService(new StandInService(this, "Cipher", "AES/GCM/NoPadding", AesGcmCipher.class, AesGcmCipher::new));
    }

    /**
     * Registers the provider. A provider of that name from another class loader (an earlier
     * Robolectric sandbox) is replaced. It goes before Bouncy Castle, which would otherwise take
     * the store's keys for its own AES cipher and fail on their missing key material.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if ("BC".equals(providers[i].getName())) {
                Security.insertProviderAt(new AndroidKeyStoreProvider(), i + 1);
                return;
            }
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final byte[] material;
        final Date created = new Date();

        Entry(byte[] material) {
            this.material = material;
        }
    }

    /** A key kept in the store: it names its entry and carries no key material. */
    private static final class StoredKey implements SecretKey {
        final String alias;
        final Entry entry;

        StoredKey(String alias, Entry entry) {
            this.alias = alias;
            this.entry = entry;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    private static SecretKeySpec material(Key key) throws InvalidKeyException {
        if (!(key instanceof StoredKey)) {
            throw new InvalidKeyException("Not a key of the AndroidKeyStore");
        }
        StoredKey storedKey = (StoredKey) key;
        if (ENTRIES.get(storedKey.alias) != storedKey.entry) {
            throw new InvalidKeyException("Key " + storedKey.alias + " is no longer in the AndroidKeyStore");
        }
        return new SecretKeySpec(storedKey.entry.material, "AES");
    }

    private static final class StandInService extends Provider.Service {
        private final Supplier<Object> factory;

        StandInService(Provider provider, String type, String algorithm, Class<?> spiClass, Supplier<Object> factory) {
            super(provider, type, algorithm, spiClass.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof StoredKey;
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The AndroidKeyStore is not loaded from a stream");
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new StoredKey(alias, entry);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new KeyStore.SecretKeyEntry(new StoredKey(alias, entry));
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return ENTRIES.containsKey(alias) && entryClass == KeyStore.SecretKeyEntry.class;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // A device's store can import a secret key through setEntry with KeyProtection; here
            // every import is refused, so keys only come from AesKeyGenerator.
            throw new KeyStoreException("Keys are made in the AndroidKeyStore by its KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made in the AndroidKeyStore by its KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The AndroidKeyStore stand-in holds no certificates");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The AndroidKeyStore is not stored to a stream");
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // Without a size in the spec this makes a 256-bit key, where a device's AES generator
            // defaults to 128; the spec's purposes, modes and paddings are not kept, so no use is
            // refused.
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] material = new byte[keySize / 8];
            random.nextBytes(material);
            Entry entry = new Entry(material);
            ENTRIES.put(spec.getKeystoreAlias(), entry);
            return new StoredKey(spec.getKeystoreAlias(), entry);
        }
    }

    public static final class AesGcmCipher extends CipherSpi {
        private Cipher delegate;

        private Cipher delegate() {
            if (delegate == null) {
                throw new IllegalStateException("Cipher not initialized");
            }
            return delegate;
        }

        private void init(int opmode, Key key, AlgorithmParameterSpec spec, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            SecretKeySpec keySpec = material(key);
            try {
                delegate = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new IllegalStateException(e);
            }
            // A caller's IV is passed through for encryption too; a device's store refuses one
            // with InvalidAlgorithmParameterException unless the key was made without randomized
            // encryption.
            if (spec != null) {
                delegate.init(opmode, keySpec, spec, random);
            } else if (params != null) {
                delegate.init(opmode, keySpec, params, random);
            } else {
                delegate.init(opmode, keySpec, random);
            }
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"GCM".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("Only GCM is supported");
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Only NoPadding is supported");
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return delegate().getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return delegate == null ? null : delegate.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return delegate == null ? null : delegate.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, key, null, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key, params, null, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key, null, params, random);
        }

        @Override
        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            delegate().updateAAD(src, offset, len);
        }

        @Override
        protected void engineUpdateAAD(ByteBuffer src) {
            delegate().updateAAD(src);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return delegate().update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return delegate().update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return delegate().doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate().doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
