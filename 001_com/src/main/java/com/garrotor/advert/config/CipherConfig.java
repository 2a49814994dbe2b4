/*
 * Supplies the factory's cipher: an instance that also implements EncryptionCipherProvider gets
 * one from initCipher in encrypt mode, and any other instance gets null. Being synchronized, calls
 * on one instance run one at a time.
 */
package com.garrotor.advert.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.crypto.Cipher;

public class CipherConfig extends CipherFactory {

    @Override
    protected final synchronized Cipher createCipher(@NonNull Context context, @Nullable String algorithm) {
        Cipher cipher = null;
        if (this instanceof com.garrotor.advert.crypto.EncryptionCipherProvider) {
            cipher = initCipher(context, algorithm, Cipher.ENCRYPT_MODE);
        }
        return cipher;
    }
}
