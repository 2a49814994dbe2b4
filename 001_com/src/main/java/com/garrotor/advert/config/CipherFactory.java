/*
 * Builds a javax.crypto Cipher whose key and IV are both derived deterministically. The key comes
 * from a fixed vendor tag, the default locale's country and an encoded version. The IV comes from
 * the app package name plus an optional suffix. Each input string is hashed with
 * AdUtils.sha256Hex, and its UTF-8 bytes are fitted into a 16-byte array. Subclasses supply
 * createCipher.
 */
package com.garrotor.advert.config;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdUtils;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class CipherFactory {

	/**
	 * The method is synchronized. opmode is Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2).
	 * Every throwable is swallowed, and when no cipher can be obtained the result is null.
	 */
	final synchronized Cipher initCipher(@NonNull Context context, @Nullable String suffix,
									@IntRange(from = 1L, to = 2L) int opmode) {
		Cipher cipher = null;
		try {
			// The transformation name is stored Base64-encoded and is decoded on every call.
			cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP),
					"UTF-8"));
			String key = buildKey();
			// A null suffix is treated as empty, so the IV input becomes "<package>-".
			String iv = buildHash(context, suffix != null ? suffix : "");

			// key and IV are truncated or zero-padded to 16 bytes
			byte[] keyBytes = new byte[16];
			byte[] ivBytes = new byte[16];

			int keyLength = key.getBytes("UTF-8").length;
			if (key.getBytes("UTF-8").length > keyBytes.length) {
				keyLength = keyBytes.length;
			}
			int ivLength = iv.getBytes("UTF-8").length;
			if (iv.getBytes("UTF-8").length > ivBytes.length) {
				ivLength = ivBytes.length;
			}

			System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, keyLength);
			System.arraycopy(iv.getBytes("UTF-8"), 0, ivBytes, 0, ivLength);
			cipher.init(opmode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		} catch (Throwable ignore) {}
		return cipher;
	}

	final String buildKey() throws Exception {
		StringBuilder situation = new StringBuilder("VENDOR");
		// The key depends on the default locale's country. Data encrypted under one country
		// setting only decrypts under the same setting.
		situation.append('-').append(Locale.getDefault().getCountry());
		situation.append('-').append(encodeVersion("3.8.2"));
		situation.append('-').append("AND");
		return AdUtils.sha256Hex(situation.toString().toUpperCase(Locale.US), 16);
	}

	final String encodeVersion(@NonNull String version) {
		StringBuilder s = new StringBuilder();
		// Example: "3.8.2" splits into 3, 8 and 2, and each single-digit part gets a leading zero,
		// giving "030802". A two-digit part such as "10" is kept as it is.
		String[] split = version.split("\\.");
		for (String aSplit : split) {
			if (aSplit.length() == 1) {
				s.append("0");
			}
			s.append(aSplit);
		}
		return s.toString();
	}

	final String buildHash(Context context, @NonNull String endpoint) throws Exception {
		return AdUtils.sha256Hex(context.getPackageName() + "-" + endpoint, 16);
	}

	protected abstract Cipher createCipher(@NonNull Context context, @Nullable String endpoint);

}
