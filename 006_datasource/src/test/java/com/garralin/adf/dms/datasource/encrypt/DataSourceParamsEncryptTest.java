/*
 * Builds DataSourceParamsEncrypt directly from its properties, without Spring, and checks each
 * setting. With no type, stores pass through untouched. With Base64 or the ini-based type, url,
 * user and password must round-trip while the key and the caller's object are left alone. The
 * ini-based type must fail at construction when its file is missing.
 */
package com.garralin.adf.dms.datasource.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.adf.dms.datasource.encrypt.DataSourceParamsEncrypt.DataSourceParamsEncryptProperties;
import com.garralin.adf.dms.datasource.entity.DsDataStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encryption of the stored connection parameters, by the setting datasource-params-encrypt.type. */
class DataSourceParamsEncryptTest {

    /**
     * Each call makes a new encryptor, so no test shares configuration or state with another.
     */
    private static DataSourceParamsEncrypt encrypt(String type, String iniPath) {
        DataSourceParamsEncryptProperties properties = new DataSourceParamsEncryptProperties();
        properties.setType(type);
        properties.setIniPath(iniPath);
        return new DataSourceParamsEncrypt(properties);
    }

    /**
     * A fresh store for every call, since the encryption results are compared against these
     * literal values.
     */
    private static DsDataStore store() {
        DsDataStore store = new DsDataStore();
        store.setKey("k1");
        store.setUrl("127.0.0.1:5432/adf");
        store.setUserName("adf");
        store.setPassword("secret");
        return store;
    }

    /**
     * Encrypting must return a separate object with changed url and password and the same key;
     * decrypting that object must restore all three connection values.
     */
    private static void assertRoundTrip(DataSourceParamsEncrypt encrypt) {
        DsDataStore plain = store();
        DsDataStore stored = encrypt.encryptDataSource(plain);
        assertEquals("secret", plain.getPassword(), "the caller's object is left as it was");
        assertNotEquals("secret", stored.getPassword());
        assertNotEquals("127.0.0.1:5432/adf", stored.getUrl());
        assertEquals("k1", stored.getKey());
        DsDataStore read = encrypt.decryptDataSource(stored);
        assertEquals("127.0.0.1:5432/adf", read.getUrl());
        assertEquals("adf", read.getUserName());
        assertEquals("secret", read.getPassword());
    }

    @Test
    void withoutTypeStoresPassUntouched() {
        DataSourceParamsEncrypt encrypt = encrypt(null, null);
        DsDataStore plain = store();
        // With no type, the very same instances come back in both directions, so nothing is
        // copied.
        assertSame(plain, encrypt.encryptDataSource(plain));
        assertSame(plain, encrypt.decryptDataSource(plain));
    }

    @Test
    void base64RoundTripKeepsEmptyValues() {
        assertRoundTrip(encrypt("Base64", null));
        DsDataStore noPassword = store();
        noPassword.setPassword(null);
        // A null password stays null instead of being encoded.
        assertNull(encrypt("Base64", null).encryptDataSource(noPassword).getPassword());
    }

    @Test
    void swxaJceRoundTripWithTheDeviceKey(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("swsds.ini");
        // The ini file with its key entry is written to the temporary directory and passed as the
        // ini path.
        Files.write(ini, "[ConnectionPool]\nsm4.key.1=00112233445566778899aabbccddeeff\n".getBytes(StandardCharsets.UTF_8));
        assertRoundTrip(encrypt("SwxaJCE", ini.toString()));
        DsDataStore broken = store();
        // A password value that the configured key cannot decrypt must make decryption throw.
        broken.setPassword("bm90IFNNNA==");
        assertThrows(RuntimeException.class, () -> encrypt("SwxaJCE", ini.toString()).decryptDataSource(broken));
    }

    @Test
    void swxaJceWithoutIniFileCannotStart(@TempDir Path dir) {
        // Only the constructor runs inside the lambda, so a missing ini file must be rejected when
        // the encryptor is built, not at first use.
        assertThrows(RuntimeException.class, () -> encrypt("SwxaJCE", dir.resolve("missing.ini").toString()));
    }
}
