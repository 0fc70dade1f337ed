// Stands in for the device keystore: a JCA provider named "AndroidKeyStore" with a KeyStore of that
// type and an "EC" KeyPairGenerator that takes a KeyGenParameterSpec. Keys live in memory only;
// each generated pair comes with a real self-signed X.509 certificate (ecdsa-with-SHA256).
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

public final class KeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One stored entry: a key pair's private half with its certificate, or a certificate alone. */
    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Only KeyStore and KeyPairGenerator "EC" are offered. The device provider also generates RSA
     * key pairs and has KeyGenerator services such as AES and HMAC, so asking this stub for those
     * fails with NoSuchAlgorithmException.
     */
    public KeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * Registers the provider (last, as on a device, so plain getInstance("EC") calls keep their
     * software provider). A provider of this name from another class loader is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == KeyStoreStub.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreStub());
    }

    /** Forgets every key (a fresh device). */
    public static void clearKeys() {
        entries.clear();
    }

    /** The KeyStore of type AndroidKeyStore. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // This returns the software private key that was generated or imported, so its
            // getEncoded() gives the key bytes. On a device, AndroidKeyStore private keys cannot
            // be exported, and their getEncoded() returns null.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.key == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("only private keys with a certificate chain are kept");
            }
            entries.put(alias, new Entry((PrivateKey) key, chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not accepted");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            Entry entry = entries.get(alias);
            if (entry != null && entry.key != null) throw new KeyStoreException("alias holds a key");
            entries.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> item : entries.entrySet()) {
                    if (item.getValue().chain[0].equals(cert)) return item.getKey();
                }
            }
            return null;
        }

        /** Device keys need no password, so a null protection parameter is fine. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException, UnrecoverableEntryException {
            Entry entry = entries.get(alias);
            if (entry == null) return null;
            if (entry.key == null) return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
            return new KeyStore.PrivateKeyEntry(entry.key, entry.chain.clone());
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) throw new IOException("the device keystore loads from nothing");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter parameter) {
            // Nothing to load: entries live as long as the provider class.
        }
    }

    /** KeyPairGenerator "EC": stores the pair under the spec's alias. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private AlgorithmParameterSpec curve;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            // Only these spec fields are used: the alias, the curve or key size, and the
            // certificate subject, serial and dates. Purposes, digests and user-authentication
            // settings are ignored, so the stored key can sign anything at any time. The device
            // keystore refuses operations that the key's purposes and digests do not authorize.
            spec = (KeyGenParameterSpec) params;
            curve = spec.getAlgorithmParameterSpec();
            if (curve == null) {
                int size = spec.getKeySize();
                curve = new ECGenParameterSpec(size == 384 ? "secp384r1" : size == 521 ? "secp521r1" : "secp256r1");
            }
            if (!(curve instanceof ECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("EC keys need an ECGenParameterSpec");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator software = null;
                for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
                    if (!NAME.equals(provider.getName())) {
                        software = KeyPairGenerator.getInstance("EC", provider);
                        break;
                    }
                }
                if (software == null) throw new IllegalStateException("no software EC generator");
                software.initialize(curve);
                KeyPair pair = software.generateKeyPair();
                String alias = spec.getKeystoreAlias();
                X500Principal subject = spec.getCertificateSubject() != null
                        ? spec.getCertificateSubject() : new X500Principal("CN=" + alias);
                BigInteger serial = spec.getCertificateSerialNumber() != null
                        ? spec.getCertificateSerialNumber() : BigInteger.ONE;
                Date notBefore = spec.getCertificateNotBefore() != null
                        ? spec.getCertificateNotBefore() : new Date(0L);
                Date notAfter = spec.getCertificateNotAfter() != null
                        ? spec.getCertificateNotAfter() : utcDate(2048, 0, 1);
                X509Certificate certificate = selfSigned(pair, subject, serial, notBefore, notAfter);
                entries.put(alias, new Entry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    /** A version 3 certificate without extensions, signed by the pair's own private key. */
    static X509Certificate selfSigned(KeyPair pair, X500Principal subject, BigInteger serial,
                                      Date notBefore, Date notAfter) throws Exception {
        byte[] algorithm = Der.tlv(0x30, Der.tlv(0x06, Der.oid("1.2.840.10045.4.3.2")));
        byte[] name = subject.getEncoded();
        byte[] toBeSigned = Der.tlv(0x30,
                Der.tlv(0xA0, Der.tlv(0x02, new byte[]{2})),
                Der.tlv(0x02, serial.toByteArray()),
                algorithm,
                name,
                Der.tlv(0x30, time(notBefore), time(notAfter)),
                name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(toBeSigned);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] certificate = Der.tlv(0x30, toBeSigned, algorithm, Der.tlv(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** UTCTime for 1950..2049, GeneralizedTime otherwise. */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Der.tlv(utc ? 0x17 : 0x18, format.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    private static Date utcDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
