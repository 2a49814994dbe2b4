package com.garrotor.advert.collector;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.garrotor.advert.internal.AdUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides basic encryption support for collectors
 *
 */
abstract class CipherProvider {

    private static volatile AtomicInteger sessionSeed;

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "QUVTL0NCQy9QS0NTNVBhZGRpbmc=";

    protected abstract Cipher createCipher(@IntRange(from = Cipher.ENCRYPT_MODE, to = Cipher.DECRYPT_MODE) int mode);

    protected final synchronized Cipher initCipher(@IntRange(from = Cipher.ENCRYPT_MODE, to = Cipher.DECRYPT_MODE) int mode) {
        Cipher cipher = null;

        try {
            ensureSeed();
            byte[] keyBytes = Arrays.copyOf(String.valueOf(sessionSeed).getBytes("UTF-8"), 16);
            String algorithm = new String(Base64.decode(CIPHER_ALGORITHM, Base64.NO_WRAP), "UTF-8");
            cipher = Cipher.getInstance(algorithm);
            cipher.init(mode, new SecretKeySpec(keyBytes, KEY_ALGORITHM), new IvParameterSpec(keyBytes));
        } catch (Throwable t) {
        }

        return cipher;
    }

    private static synchronized void ensureSeed() {
        if(sessionSeed == null) {
            String seedSource = loadSeedName();
            AtomicInteger ai = new AtomicInteger(("VerveMobile_" + seedSource).hashCode());
            sessionSeed = ai;
        }
    }

    public static synchronized void initSeed(Context context) {
        if(sessionSeed == null) {
            String seedSource = loadSeedName(context);
            AtomicInteger ai = new AtomicInteger(("VerveMobile_" + seedSource).hashCode());
            sessionSeed = ai;
        }
    }

    private static synchronized String loadSeedName() {
        String preferencesName = new String(Base64.decode("dG1wX2ZyYWdtZW50", Base64.NO_WRAP));
        String value = AdUtils.loadValue(preferencesName);
        return value;
    }

    private static synchronized String loadSeedName(@NonNull Context context) {
        String preferencesName = new String(Base64.decode("dG1wX2ZyYWdtZW50", Base64.NO_WRAP));
        String value = AdUtils.loadValueFromContext(context, preferencesName);
        return value;
    }


}
