/*
 * Encrypts strings with SM4 through the SwxaJCE JCE provider and stores the result as Base64 text.
 * The constructor must run first, because it registers the provider from an ini file. encode and
 * decode build their generator, key and cipher the same way, and they differ only in the cipher
 * mode and in whether Base64 is applied before or after the cipher. Every failure is rethrown as
 * an unchecked exception.
 */
package com.garralin.adf.dms.datasource.encrypt;

import com.sansec.jce.provider.SwxaProvider;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SwxaJCE加密解密方式
 */
public class SwxaJCEEncryptor implements IEncryptor {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Both methods pass this value to the same generator init call, so it has to stay the same for
     * encode and decode.
     */
    private final int keyIndex = 1;

    public SwxaJCEEncryptor(String iniPath) {
        // JCE环境初始化
        try (FileInputStream iniStream = new FileInputStream(iniPath)) {
            SwxaProvider swxaProvider = new SwxaProvider(iniStream);
            // If a provider with the same name is already installed, addProvider leaves the
            // provider list unchanged and returns -1.
            Security.addProvider(swxaProvider);
        } catch (Exception e) {
            throw new RuntimeException("SwxaJCE初始化失败", e);
        }
    }

    @Override
    public String encode(String data) {
        try {
            KeyGenerator encGenerator = KeyGenerator.getInstance("SM4", "SwxaJCE");
            // This must match the init call in decode, or the two sides will not prepare their
            // keys the same way.
            encGenerator.init(keyIndex * 64 * 1024);

            //生成秘钥
            SecretKey encSecretKey = encGenerator.generateKey();

            // 创建 Cipher 对象，指定使用 SM4 算法进行加密
            Cipher encCipher = Cipher.getInstance("SM4/ECB/PKCS5PADDING", "SwxaJCE");

            //初始化Cipher
            encCipher.init(Cipher.ENCRYPT_MODE, encSecretKey);

            //加密操作，返回加密结果
            byte[] encBytes = encCipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // The cipher output is binary, so it is stored as Base64 text; decode reverses this
            // step before it decrypts.
            return Base64.encodeBase64String(encBytes);
        } catch (Exception e) {
            log.error("加密失败");
            // A missing provider or a failure from the cipher reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String decode(String base64EncData) {
        try {
            KeyGenerator decGenerator = KeyGenerator.getInstance("SM4", "SwxaJCE");
            decGenerator.init(keyIndex * 64 * 1024);

            //生成秘钥
            SecretKey decSecretKey = decGenerator.generateKey();

            // 创建 Cipher 对象，指定使用 SM4 算法进行解密
            Cipher decCipher = Cipher.getInstance("SM4/ECB/PKCS5PADDING", "SwxaJCE");

            //初始化Cipher
            decCipher.init(Cipher.DECRYPT_MODE, decSecretKey);

            //解密操作，返回解密结果
            byte[] decBytes = decCipher.doFinal(Base64.decodeBase64(base64EncData));

            return new String(decBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A malformed Base64 input or a non-matching key ends up here, for example as a
            // padding error from doFinal.
            log.error(base64EncData + " 解密失败");
            throw new RuntimeException(e);
        }
    }
}
