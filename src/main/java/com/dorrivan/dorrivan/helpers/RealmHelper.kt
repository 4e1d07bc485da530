/*
 * Supplies Realm configurations and instances for an in-memory session store and an encrypted
 * on-disk store. The disk store's key is 64 random bytes, RSA-encrypted with an Android keystore
 * key pair, kept Base64-encoded in shared preferences and decrypted on later starts. Both
 * configurations are built when the object is first touched, so the application context must be
 * ready by then. If the stored key cannot be decrypted, the store file and stored key are dropped
 * and a new key is made.
 */
package com.dorrivan.dorrivan.helpers

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.DorrivanApplication
import com.dorrivan.dorrivan.realmmodels.PersistentRealmMigration
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 * Keystore alias of the RSA pair, then the preferences file and the entry in it that holds the
 * encrypted Realm key.
 */
const val RealmKeyAlias = "Realm"
const val RealmPrefs = "realm_prefs"
const val RealmPrefsAES = "AES_key_encrypted"

object RealmHelper : AnkoLogger
{
    private const val KEYSTORE_PROVIDER_NAME = "AndroidKeyStore"
    private const val PERSISTENT_REALM_SCHEMA_VERSION = 1L
    // Used both as the store name and as the file deleted when its key is lost, so the two stay in
    // step.
    private const val PERSISTENT_REALM_NAME = "default.realm"
    val  sessionConfig : RealmConfiguration
    val persistentConfig : RealmConfiguration

    init
    {
        sessionConfig = RealmConfiguration.Builder()
                                          .name("in-memory.realm")
                                          .inMemory()
                                          .deleteRealmIfMigrationNeeded()  // Session realms are simply recreated on schema change
                                          .build()

        // The key is fetched once here and fixed for the object's lifetime; only the classes
        // listed in PersistentModule belong to this store.
        persistentConfig = RealmConfiguration.Builder()
                                          .name(PERSISTENT_REALM_NAME)
                                          .schemaVersion(PERSISTENT_REALM_SCHEMA_VERSION)
                                          .migration(PersistentRealmMigration())
                                          .modules(PersistentModule())
                                          .encryptionKey(getOrGenerateKey())
                                          .build()
    }

    //region Database
    val persistentRealm : Realm get() { return Realm.getInstance(persistentConfig) }
    // Each read calls getInstance again, so every access hands out a Realm instance that the
    // caller must close.
    val sessionRealm : Realm get() { return Realm.getInstance(sessionConfig) }
    //endregion

    private fun getOrGenerateKeyPair() : KeyPair 
    {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_NAME)
        // The keystore must be loaded before any entry can be read; AndroidKeyStore takes no
        // stream or password.
        keyStore.load(null)

        // A missing alias yields null, and any failure, including an entry of another type failing
        // the cast, is logged and also treated as missing, so a new pair is made under the same
        // alias.
        val entry = try { keyStore.getEntry(RealmKeyAlias, null) as KeyStore.PrivateKeyEntry? }
        catch (e: Exception) { error(e.localizedMessage ?: "null"); FirebaseCrashlytics.getInstance().recordException(e); null }
        
        if (entry != null) return KeyPair(entry.certificate.publicKey,  entry.privateKey)

        val pair: KeyPair
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {
            // PKCS1 padding here must match the cipher transformation used in getOrGenerateKey, or
            // encryption with this key is refused.
            val keyGenSpec = KeyGenParameterSpec.Builder(RealmKeyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                                                 .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                                 .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                                 .build()
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_NAME)
                                            .apply { initialize(keyGenSpec) }
            pair = generator.generateKeyPair()
        }
        else 
        {
            // The certificate is valid from now until a hundred years ahead, e.g. created in year
            // N, it expires in year N+100.
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
                               .apply { add(Calendar.YEAR, 100) }

            val spec = KeyPairGeneratorSpec.Builder(DorrivanApplication.applicationContext)
                                           .setAlias(RealmKeyAlias)
                                           .setSubject(X500Principal("CN=$RealmKeyAlias"))
                                           .setSerialNumber(BigInteger.ONE)
                                           .setStartDate(start.time)
                                           .setEndDate(end.time)
                                           .build()

            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_NAME)
                                            .apply { initialize(spec) }
            pair = generator.generateKeyPair()
        }
        
        return pair
    }

    private fun getOrGenerateKey() : ByteArray
    {
        val keyPair = getOrGenerateKeyPair()

        return with(DorrivanApplication.applicationContext.getSharedPreferences(RealmPrefs, Context.MODE_PRIVATE))
        {
            val cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding")
            val encodedEncryptedKey = getString(RealmPrefsAES, null)

            // First time through: generate a random 64-byte encryption key and store it for future use
            if (encodedEncryptedKey.isNullOrEmpty())
            {
                // Realm requires a 64-byte encryption key; only its RSA ciphertext is ever written
                // to preferences.
                val key = ByteArray(64).also { SecureRandom().nextBytes(it) }
                val encryptedKey = cipher.let { it.init(Cipher.ENCRYPT_MODE, keyPair.public); it.doFinal(key) }
                // NO_WRAP keeps the ciphertext on one line; decoding with DEFAULT reads it back
                // unchanged.
                edit().putString(RealmPrefsAES, Base64.encodeToString(encryptedKey, Base64.NO_WRAP)).apply()
                return@with key
            }

            // Next and future times through: pull out the stored key and decrypt it with the key from the keystore
            else
            {
                try
                {
                    // The decrypted bytes are the value of the try, and so the key returned by
                    // with.
                    cipher.let { it.init(Cipher.DECRYPT_MODE, keyPair.private); it.doFinal(Base64.decode(encodedEncryptedKey, Base64.DEFAULT)) }
                }
                catch (e: Exception)
                {
                    error(e.localizedMessage ?: "null"); FirebaseCrashlytics.getInstance().recordException(e)
                    // The key went with the keystore pair that encrypted it, and the store it opened
                    // can no longer be read: both start again, the store empty.
                    DorrivanApplication.applicationContext.deleteFile(PERSISTENT_REALM_NAME)
                    edit().remove(RealmPrefsAES).apply()
                    // With the entry removed, this call takes the first-time branch, so the
                    // recursion goes at most one level.
                    getOrGenerateKey()
                }
            }
        }
    }
}
