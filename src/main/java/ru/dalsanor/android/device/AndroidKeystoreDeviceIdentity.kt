/*
 * Keeps one EC P-256 key pair in the Android Keystore under a fixed alias, creating it on first
 * use, and exposes its public part and signatures made with it. getOrCreatePublicIdentity ensures
 * the key exists and derives the device id from the public key. signPayloadBase64 calls it first,
 * so signing finds the key already created. Both run under one lock, so concurrent first calls
 * generate the key only once.
 */
package ru.dalsanor.android.device

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class AndroidKeystoreDeviceIdentity(context: Context) {
    /**
     * JVM monitors are reentrant, so signPayloadBase64 can call getOrCreatePublicIdentity while
     * already holding this lock.
     */
    private val lock = Any()

    fun getOrCreatePublicIdentity(): PublicDeviceIdentity = synchronized(lock) {
        // An AndroidKeyStore instance must be loaded with null before it can be queried.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!store.containsAlias(KEY_ALIAS)) {
            generateKey()
        }

        // The public key is read from the entry's certificate, and the cast throws if the alias
        // holds a different entry type.
        val entry = store.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val publicKey = entry.certificate.publicKey as ECPublicKey
        val spki = publicKey.encoded
        // The device id is the lowercase hex SHA-256 of the SPKI-encoded public key.
        PublicDeviceIdentity(
            deviceId = sha256HexLower(spki),
            publicKeySpkiBase64 = Base64.encodeToString(spki, Base64.NO_WRAP),
            algorithm = ALGORITHM,
        )
    }

    fun signPayloadBase64(payload: ByteArray): String {
        require(payload.isNotEmpty()) { "payload must not be empty" }
        synchronized(lock) {
            getOrCreatePublicIdentity()
            val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val entry = store.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(entry.privateKey)
                update(payload)
            }
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        }
    }

    private fun generateKey() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        // No user authentication is required, so signing works without an unlock prompt.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        generator.initialize(spec)
        generator.generateKeyPair()
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
     */
    private fun sha256HexLower(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString(separator = "") { "%02x".format(it) }

    data class PublicDeviceIdentity(
        val deviceId: String,
        val publicKeySpkiBase64: String,
        val algorithm: String,
    )

    companion object {
        const val ALGORITHM = "ECDSA_P256_SHA256"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * A different alias would create a new key and therefore a new device id.
         */
        private const val KEY_ALIAS = "ru.dalsanor.android.device.identity.v1"
    }
}
