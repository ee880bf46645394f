// Stand-in for the Android Keystore: an in-memory JCA provider named "AndroidKeyStore" (KeyStore, KeyGenerator AES and HmacSHA256, KeyPairGenerator EC).
package ru.dalsanor.android.stubs.keystore

import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacSha256KeyGeneratorSpi::class.java.name)
        put("KeyPairGenerator.EC", EcKeyPairGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Keys live for the JVM, like keys on one device. */
        internal val entries = ConcurrentHashMap<String, KeyStore.Entry>()
        internal val created = ConcurrentHashMap<String, Date>()

        /** Adds the provider once (last in the list, so it serves only requests that name it). */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) {
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }

        internal fun store(alias: String, entry: KeyStore.Entry) {
            entries[alias] = entry
            created[alias] = Date()
        }
    }
}

/**
 * Reads android.security.keystore.KeyGenParameterSpec by reflection: either the test's sandbox class loader or
 * the plain one may have loaded it.
 */
internal class KeyGenSpec(private val spec: AlgorithmParameterSpec) {
    init {
        if (spec.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required, got ${spec.javaClass.name}")
        }
    }

    val alias: String get() = call("getKeystoreAlias") as String
    val keySize: Int get() = call("getKeySize") as Int
    val algorithmParameterSpec: AlgorithmParameterSpec? get() = call("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
    val certificateSubject: X500Principal get() = call("getCertificateSubject") as X500Principal
    val certificateSerialNumber: BigInteger get() = call("getCertificateSerialNumber") as BigInteger
    val certificateNotBefore: Date get() = call("getCertificateNotBefore") as Date
    val certificateNotAfter: Date get() = call("getCertificateNotAfter") as Date

    private fun call(name: String): Any? = spec.javaClass.getMethod(name).invoke(spec)
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreProvider.entries

    /**
     * Both arguments are ignored here; the Android Keystore throws IllegalArgumentException for a
     * non-null stream or password.
     */
    override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit

    override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be stored")

    /**
     * Returns keys whose raw bytes are readable, while Android Keystore keys cannot be exported
     * and give null from getEncoded.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val entry = entries[alias]) {
            is KeyStore.SecretKeyEntry -> entry.secretKey
            is KeyStore.PrivateKeyEntry -> entry.privateKey
            else -> null
        }

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        entries[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain

    override fun engineGetCertificate(alias: String): Certificate? =
        (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate

    override fun engineGetCreationDate(alias: String): Date? = AndroidKeyStoreProvider.created[alias]

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        val entry = when (key) {
            is SecretKey -> KeyStore.SecretKeyEntry(key)
            is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain?.map { it }?.toTypedArray() ?: emptyArray())
            else -> throw java.security.KeyStoreException("Unsupported key ${key.javaClass.name}")
        }
        AndroidKeyStoreProvider.store(alias, entry)
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not supported")

    /**
     * Trusted certificate entries are refused here and isCertificateEntry is always false, while
     * the Android Keystore stores them; isKeyEntry is true for any alias held.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificate entries are not supported")

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
        AndroidKeyStoreProvider.created.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
}

/** Secret keys: random bytes of the spec's size, kept under the spec's alias. */
open class SecretKeyGeneratorSpi(private val algorithm: String) : KeyGeneratorSpi() {
    private var spec: KeyGenSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    /**
     * Only the alias, size, curve and certificate fields of the spec are read, so purposes, block
     * modes, paddings and user authentication are not enforced, unlike the Android Keystore.
     */
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = KeyGenSpec(params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required"))
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialized")
        val bits = spec.keySize.takeIf { it > 0 } ?: 256
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, algorithm)
        AndroidKeyStoreProvider.store(spec.alias, KeyStore.SecretKeyEntry(key))
        return key
    }
}

class AesKeyGeneratorSpi : SecretKeyGeneratorSpi("AES")

class HmacSha256KeyGeneratorSpi : SecretKeyGeneratorSpi("HmacSHA256")

/**
 * EC key pairs from Bouncy Castle, named explicitly: under Robolectric Conscrypt comes first, and both its EC
 * KeyPairGenerator and the JDK's SunEC (which looks up curves through the first provider) fail at 256 bits.
 * Kept as a PrivateKeyEntry with a self-signed certificate, as the Android Keystore does.
 */
class EcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = KeyGenSpec(params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required"))
        if (random != null) this.random = random
    }

    override fun generateKeyPair(): KeyPair {
        val bouncyCastle = BOUNCY_CASTLE
        val spec = spec ?: throw IllegalStateException("Not initialized")
        val curve = spec.algorithmParameterSpec as? ECGenParameterSpec
            ?: ECGenParameterSpec(
                when (spec.keySize) {
                    384 -> "secp384r1"
                    521 -> "secp521r1"
                    else -> "secp256r1"
                }
            )
        val pair = KeyPairGenerator.getInstance("EC", bouncyCastle).apply { initialize(curve, random) }.generateKeyPair()
        val holder = JcaX509v3CertificateBuilder(
            spec.certificateSubject,
            spec.certificateSerialNumber,
            spec.certificateNotBefore,
            spec.certificateNotAfter,
            spec.certificateSubject,
            pair.public
        ).build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bouncyCastle).build(pair.private))
        val certificate: X509Certificate = JcaX509CertificateConverter().setProvider("SUN").getCertificate(holder)
        AndroidKeyStoreProvider.store(spec.alias, KeyStore.PrivateKeyEntry(pair.private, arrayOf<Certificate>(certificate)))
        return pair
    }
}

private val BOUNCY_CASTLE by lazy { BouncyCastleProvider() }
