package com.garrotor.advert.prefs;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.garrotor.advert.collector.CipherCollector;

import javax.crypto.Cipher;

/**
 * Encodes the keys and values the settings stores write: the UTF-8 text is encrypted with the
 * cipher CipherCollector serves and kept as Base64 without line breaks. The same text always gives
 * the same encoding, so an encoded key finds its entry again; decode reverses encode.
 */
public final class KeyMapper extends CipherCollector {
    private Cipher encoder;
    private Cipher decoder;

    /**
     * @return the encoded text, or null when the text is null or cannot be encoded
     */
    @Nullable
    synchronized String encode(@Nullable String text) {
        String encoded = null;
        if (text != null) {
            if (encoder == null) {
                encoder = createCipher(Cipher.ENCRYPT_MODE);
            }
            if (encoder != null) {
                try {
                    encoded = Base64.encodeToString(encoder.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
                } catch (Exception e) {
                    // A cipher that failed midway is not reused.
                    encoder = null;
                }
            }
        }
        return encoded;
    }

    /**
     * @return the decoded text, or null when the text is null or is no encoding made by encode
     */
    @Nullable
    synchronized String decode(@Nullable String text) {
        String decoded = null;
        if (text != null) {
            if (decoder == null) {
                decoder = createCipher(Cipher.DECRYPT_MODE);
            }
            if (decoder != null) {
                try {
                    decoded = new String(decoder.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
                } catch (Exception e) {
                    decoder = null;
                }
            }
        }
        return decoded;
    }
}
