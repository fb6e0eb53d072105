/*
 * Unlike the HSM, which keeps its internal keys inside the device, this stub holds them in process
 * memory, loaded from the settings stream. They sit in one static map shared by every provider
 * instance, so a later constructor adds to or replaces the keys an earlier one loaded. Random SM4
 * keys also come from software here: SecureRandom, or the generator given at init.
 */
package com.sansec.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the Sansec HSM JCE provider (a device, whose vendor jar can't be had here). It
 * registers as "SwxaJCE" with the two services the datasource part uses: KeyGenerator "SM4" and
 * Cipher "SM4/ECB/PKCS5Padding". The cipher work is handed to BouncyCastle.
 *
 * <p>The device keeps its internal keys; here they come from the settings stream given to the
 * constructor, as lines {@code sm4.key.<index>=<32 hex digits>}. A key size that is a multiple of
 * 65536 names internal key {@code size / 65536}; any other size makes a fresh random key.
 */
public class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** Internal keys of the "device", by index. */
    private static final Map<Integer, byte[]> INTERNAL_KEYS = new HashMap<>();

    public SwxaProvider(InputStream settings) throws IOException {
        super("SwxaJCE", "1.0", "Sansec SwxaJCE stand-in (SM4 over BouncyCastle)");
        Properties properties = new Properties();
        try (InputStream in = settings) {
            properties.load(in);
        }
        synchronized (INTERNAL_KEYS) {
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("sm4.key.")) {
                    int index = Integer.parseInt(name.substring("sm4.key.".length()).trim());
                    INTERNAL_KEYS.put(index, hex(properties.getProperty(name).trim()));
                }
            }
        }
        put("KeyGenerator.SM4", Sm4KeyGenerator.class.getName());
        put("Cipher.SM4/ECB/PKCS5Padding", Sm4EcbCipher.class.getName());
    }

    private static byte[] hex(String text) {
        if (text.length() != 32) {
            throw new IllegalArgumentException("SM4 key must be 32 hex digits");
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** KeyGenerator "SM4": an internal key by index, or a random 128-bit key. */
    public static final class Sm4KeyGenerator extends KeyGeneratorSpi {
        private int keySize = 128;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("SM4 key generation takes no parameters");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            this.keySize = keysize;
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (keySize >= 65536 && keySize % 65536 == 0) {
                int index = keySize / 65536;
                byte[] key;
                synchronized (INTERNAL_KEYS) {
                    key = INTERNAL_KEYS.get(index);
                }
                if (key == null) {
                    throw new IllegalStateException("no internal SM4 key " + index + " on the device");
                }
                return new SecretKeySpec(key.clone(), "SM4");
            }
            if (keySize != 128) {
                throw new IllegalStateException("SM4 keys are 128 bits");
            }
            byte[] key = new byte[16];
            random.nextBytes(key);
            return new SecretKeySpec(key, "SM4");
        }
    }

    /** Cipher "SM4/ECB/PKCS5Padding", done by BouncyCastle. */
    public static final class Sm4EcbCipher extends CipherSpi {
        private final Cipher cipher;

        public Sm4EcbCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            this.cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("only ECB: " + mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS5Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("only PKCS5Padding: " + padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected java.security.AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
