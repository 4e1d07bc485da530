// Stand-in for the device's "AndroidKeyStore" JCA provider, written for the host build (Robolectric
// has none). It serves KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA": a generated pair is
// kept in a process-wide map under the alias of the spec it was initialized with, and read back as
// a KeyStore.PrivateKeyEntry. No android.* type is used here: the specs come from Robolectric's
// sandbox class loader while this class may live in the system class loader, so the alias is read
// by reflection (getKeystoreAlias(), present on KeyGenParameterSpec and KeyPairGeneratorSpec).
package standin

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Host stand-in for the Android keystore") {

    init {
        putService(object : Provider.Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore()
        })
        putService(object : Provider.Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = RsaKeyPairGenerator()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val KEY_SIZE = 2048

        /** The key pairs of this process, by alias. */
        private val entries = ConcurrentHashMap<String, StoredEntry>()

        /** Adds the provider to java.security.Security unless a provider of that name is there already. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) {
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }

        /** A fresh RSA pair from the JDK's own provider (never from this one). */
        private fun generateRsaPair(random: SecureRandom?): KeyPair {
            val jdk = Security.getProvider("SunRsaSign")
            val generator = if (jdk != null) KeyPairGenerator.getInstance("RSA", jdk)
            else Security.getProviders("KeyPairGenerator.RSA").orEmpty()
                .first { it.name != NAME }
                .let { KeyPairGenerator.getInstance("RSA", it) }
            if (random != null) generator.initialize(KEY_SIZE, random) else generator.initialize(KEY_SIZE)
            return generator.generateKeyPair()
        }
    }

    private class StoredEntry(val privateKey: PrivateKey, val certificate: Certificate, val created: Date)

    /** A certificate that only carries the pair's public key (it stands in for the self-signed one). */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate(NAME) {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        override fun verify(key: PublicKey) {
            if (key != this.key) throw SignatureException("Certificate was not issued for this key")
        }
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString(): String = "AndroidKeyStore stand-in certificate (${key.algorithm})"
    }

    class RsaKeyPairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("Initialize with a KeyGenParameterSpec or KeyPairGeneratorSpec naming an alias")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null) throw InvalidAlgorithmParameterException("A spec with a keystore alias is required")
            val alias = try {
                params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String?
            } catch (e: ReflectiveOperationException) {
                throw InvalidAlgorithmParameterException("Unsupported spec ${params.javaClass.name}", e)
            }
            if (alias.isNullOrEmpty()) throw InvalidAlgorithmParameterException("The spec names no keystore alias")
            this.alias = alias
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val alias = alias ?: throw IllegalStateException("KeyPairGenerator not initialized with an alias")
            val pair = generateRsaPair(random)
            entries[alias] = StoredEntry(pair.private, PublicKeyCertificate(pair.public), Date())
            return pair
        }
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Nothing to read: the entries live in the process-wide map.
        }

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = engineLoad(null, null)

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("The AndroidKeyStore stand-in cannot be stored")
        }

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return KeyStore.PrivateKeyEntry(entry.privateKey, arrayOf(entry.certificate))
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(it.certificate) }

        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created?.let { Date(it.time) }

        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is PrivateKey || chain.isNullOrEmpty()) {
                throw KeyStoreException("Only a private key with its certificate chain can be stored")
            }
            entries[alias] = StoredEntry(key, chain[0], Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) {
            throw KeyStoreException("Encoded keys are not supported by the AndroidKeyStore stand-in")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            throw KeyStoreException("Certificate entries are not supported by the AndroidKeyStore stand-in")
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
    }
}
