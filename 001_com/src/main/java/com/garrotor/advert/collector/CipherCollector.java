/*
 * Restricts cipher creation: createCipher returns initCipher(mode) only for a Collector,
 * ConfigLoader, UploadManager or KeyMapper, and returns null for any other subclass.
 */
package com.garrotor.advert.collector;

import androidx.annotation.IntRange;

import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.prefs.KeyMapper;

import javax.crypto.Cipher;

public abstract class CipherCollector extends CipherProvider {

    @Override
    protected final synchronized Cipher createCipher(@IntRange(from = Cipher.ENCRYPT_MODE, to = Cipher.DECRYPT_MODE) int mode) {
        return (this instanceof Collector || this instanceof ConfigLoader || this instanceof UploadManager || this instanceof KeyMapper) ? initCipher(mode) : null;
    }
}
