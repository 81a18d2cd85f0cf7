// Stand-in for the Android Keystore (secure hardware), for the tests and the start under Robolectric,
// which has none. Not the real Keystore: software EC P-256 keys held in memory, each with a
// self-signed certificate, under the provider name "AndroidKeyStore". It has no StrongBox, so a
// KeyGenParameterSpec asking for one fails with StrongBoxUnavailableException, as on a phone without.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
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
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    private class Entry(val key: PrivateKey, val chain: Array<Certificate>, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Registers the provider, last, so that plain getInstance("EC") calls never pick it. The JCA
     * is JVM-wide while each Robolectric sandbox has its own class loader: a provider left by an
     * earlier sandbox is replaced. Keys are forgotten on each install.
     */
    fun install() {
        entries.clear()
        val existing = Security.getProvider(NAME)
        if (existing?.javaClass == KeyStoreProvider::class.java) return
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }

    private class KeyStoreProvider : Provider(NAME, "1.0", "software stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", EcGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = EcGenerator()
            })
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("AndroidKeyStore takes a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec: $params")
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
            // Not SunEC by name: under Robolectric Conscrypt comes first and SunEC then can't find its curves.
            val kp = KeyPairGenerator.getInstance("EC").apply {
                initialize(s.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val subject = X500Name((s.certificateSubject ?: X500Principal("CN=stand-in")).name)
            val now = Date()
            val holder = JcaX509v3CertificateBuilder(
                subject, s.certificateSerialNumber ?: BigInteger.ONE,
                Date(now.time - 60_000), Date(now.time + 3650L * 86_400_000), subject, kp.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private))
            entries[s.keystoreAlias] = Entry(kp.private, arrayOf(JcaX509CertificateConverter().getCertificate(holder)), now)
            return kp
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key as PrivateKey, chain?.map { it }?.toTypedArray() ?: emptyArray(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain.firstOrNull() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        // The Keystore hands out private key entries without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.key, it.chain) }
    }
}
