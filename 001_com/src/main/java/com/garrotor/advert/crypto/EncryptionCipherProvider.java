package com.garrotor.advert.crypto;

/**
 * Marks a sender whose payload is encrypted: CipherConfig gives an encrypting cipher only to
 * classes that implement it.
 */
public interface EncryptionCipherProvider {
}
