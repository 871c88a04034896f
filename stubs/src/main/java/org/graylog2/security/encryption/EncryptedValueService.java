// Stand-in for the host's EncryptedValueService: AES-GCM with a key made from the password secret setting.
package org.graylog2.security.encryption;

import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Named;

public class EncryptedValueService {
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public EncryptedValueService(@Named("password_secret") String passwordSecret) {
        this.key = new SecretKeySpec(Hashing.sha256().hashString(passwordSecret, StandardCharsets.UTF_8).asBytes(), "AES");
    }

    public EncryptedValue encrypt(String plainValue) {
        final byte[] salt = new byte[12];
        random.nextBytes(salt);
        final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, plainValue.getBytes(StandardCharsets.UTF_8));
        return EncryptedValue.create(BaseEncoding.base16().encode(encrypted), BaseEncoding.base16().encode(salt), false, false);
    }

    /**
     * The plain value, or null for a value that is not set.
     */
    public String decrypt(EncryptedValue encryptedValue) {
        if (!encryptedValue.isSet()) {
            return null;
        }
        final byte[] plain = cipher(Cipher.DECRYPT_MODE, BaseEncoding.base16().decode(encryptedValue.salt()),
                BaseEncoding.base16().decode(encryptedValue.value()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private byte[] cipher(int mode, byte[] salt, byte[] input) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, salt));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " value", e);
        }
    }
}
