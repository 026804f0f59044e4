/*
 * Answers framed secret requests (get, set, delete) read from a DataInputStream and builds a
 * framed reply, on one background thread. answer queues handle on the worker. handle parses the
 * request, derives a per-pair file name and GCM associated data from the raw service and account
 * bytes, and dispatches on the opcode. A get opens the sealed local file, or falls back to
 * readExpo for items in expo-secure-store's preferences. Set and delete change the file and then
 * call removeExpo. All key access goes through Keyring, so handle can run against a keyring other
 * than the Android keystore one that answer passes.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers secret requests: each secret is sealed with AES-GCM under a key in the
 *  Android keystore and kept in its own file under the no-backup directory.
 *
 *  <p>Items stored by {@code expo-secure-store} in its {@code SharedPreferences} are
 *  read as a fallback when no file exists, and removed once a secret is set or deleted.</p>
 *
 *  <p>The file format is {@code version | iv_length | iv | gcm(ciphertext)},
 *  authenticated by the service and account both.</p>
 */
final class Secrets {
    /**
     * Not instantiable; all state and behaviour are static.
     */
    private Secrets() {}

    /**
     * Keystore alias of the AES-256 GCM key that nsgoKey creates on first use and returns on every
     * later call.
     */
    private static final String KEY = "dev.oneo.nsgo.secrets";
    private static final String DIR = "nsgo-secrets";
    /**
     * First byte of every file encrypt writes; decrypt rejects any other value.
     */
    private static final int    FORMAT = 1;
    /**
     * decrypt expects this tag length; encrypt sets no tag length, so its output must use the same
     * one for files to open again.
     */
    private static final int    TAG_BITS = 128;

    // expo-secure-store's preferences name, JSON fields and their values
    static final String EXPO_PREFS = "SecureStore";
    private static final String EXPO_SCHEME = "scheme";
    private static final String EXPO_SCHEME_AES = "aes";
    private static final String EXPO_SCHEME_HYBRID = "hybrid";
    private static final String EXPO_CIPHERTEXT = "ct";
    private static final String EXPO_IV = "iv";
    private static final String EXPO_TLEN = "tlen";
    private static final String EXPO_ENCRYPTED_KEY = "esk";
    private static final String EXPO_KEYSTORE_ALIAS = "keystoreAlias";
    private static final String EXPO_USES_KEYSTORE_SUFFIX = "usesKeystoreSuffix";
    private static final String EXPO_REQUIRE_AUTH = "requireAuthentication";
    private static final String EXPO_UNAUTHENTICATED_SUFFIX = "keystoreUnauthenticated";
    private static final String EXPO_AES_CIPHER = "AES/GCM/NoPadding";
    private static final String EXPO_RSA_CIPHER = "RSA/None/PKCS1Padding";
    // the smallest GCM tag length accepted from a stored item
    private static final int EXPO_MIN_TAG_BITS = 96;

    /**
     * Receives the finished reply bytes from handle; it is called on the worker thread, not the
     * caller's.
     */
    interface Reply {
        void send(byte[] envelope);
    }

    /**
     * Keystore and file work runs here, off the calling thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * The request is read from in only when the task runs, after answer has returned, so the
     * stream must still hold this request then. The single worker handles requests one at a time,
     * in submission order.
     */
    static void answer(Context context, DataInputStream in, Reply reply) {
        worker.execute(() -> reply.send(handle(context, in, ANDROID_KEYRING)));
    }

    /**
     * The system's Android keystore behind the {@link Keyring} seam.
     */
    private static final Keyring ANDROID_KEYRING = new Keyring() {
        @Override
        public SecretKey nsgoKey() throws GeneralSecurityException, IOException {
            // An existing secret key is returned; an absent or non-secret entry falls through to
            // generation.
            if (androidKeyStore().getKey(KEY, null) instanceof SecretKey k) return k;

            final var gen =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // No IV or randomisation setting is given, so the keystore keeps its default of
            // choosing the IV itself; encrypt therefore reads it back with getIV rather than
            // supplying one.
            gen.init(
                new KeyGenParameterSpec.Builder(
                    KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            );

            return gen.generateKey();
        }

        @Override
        public KeyStore.Entry entry(String alias)
            throws GeneralSecurityException, IOException {
            final var store = androidKeyStore();
            // Returns null for an absent alias, so readExpo can tell "no key" apart from a key of
            // the wrong type.
            return store.containsAlias(alias) ? store.getEntry(alias, null) : null;
        }

        @Override
        public boolean containsAlias(String alias)
            throws GeneralSecurityException, IOException {
            return androidKeyStore().containsAlias(alias);
        }
    };

    /**
     * The reply is: serial, error string, found byte, secret length, then secret bytes. A failed
     * operation never throws; it becomes the error string, with found 0 and an empty secret, and so
     * does a request cut short after its serial. Only a failure to read the serial escapes, as an
     * AssertionError.
     */
    static byte[] handle(Context context, DataInputStream in, Keyring keyring) {
        final var reply = new ByteArrayOutputStream();
        final var out = new DataOutputStream(reply);

        try {
            final var serial = in.readInt();

            var error = "";
            var found = false;
            var secret = new byte[0];

            try {
                // 0 is get, 1 is set, 2 is delete; any other value yields an error string and an
                // empty reply body.
                final var opcode = in.readUnsignedByte();
                final var jService = read(in);
                final var jAccount = read(in);
                // All three fields are read for every opcode, so get and delete frames carry a
                // plaintext field too, usually empty; only set uses it.
                final var jPlaintext = read(in);

                // The decoded strings serve only the expo preference keys and keystore aliases; the
                // file name and AAD use the raw bytes.
                final var service = new String(jService, StandardCharsets.UTF_8);
                final var account = new String(jAccount, StandardCharsets.UTF_8);

                // Computed before the switch, so even an unknown opcode reports a failure here as
                // the error.
                final var sFile = file(context, jService, jAccount);
                final var aad = associated(jService, jAccount);
                switch (opcode) {
                    case 0 -> { // get
                        if (sFile.exists()) {
                            // Because the AAD binds the pair, a file copied under another pair's
                            // name fails authentication, and the result is reported as an error
                            // rather than as not found.
                            secret = decrypt(new AtomicFile(sFile).readFully(), aad, keyring);
                            found = true;
                        } else {
                            // Used only when no local file exists. The recovered value is not
                            // written to a file here, so it stays in the preferences until a set
                            // or delete.
                            final var ported = readExpo(context, service, account, keyring);
                            if (ported != null) {
                                secret = ported;
                                found = true;
                            }
                        }
                    }
                    case 1 -> { // set
                        write(sFile, encrypt(jPlaintext, aad, keyring));
                        // The file is written first, so if the removal throws, the new secret is
                        // already stored even though the reply carries an error.
                        removeExpo(context, service, account, keyring);
                    }
                    case 2 -> { // delete
                        // Deleting a pair that has no file is not an error; the expo copies are
                        // still removed.
                        new AtomicFile(sFile).delete();
                        removeExpo(context, service, account, keyring);
                    }
                    default ->
                        error = "no secret request " + opcode;
                }
            } catch (IOException | GeneralSecurityException | JSONException | RuntimeException e) {
                // For example, a failed GCM check gives "AEADBadTagException: " followed by the
                // exception's message.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
                // Reset so that every error reply carries found 0 and an empty secret, whatever
                // had been set before the exception.
                found = false;
                secret = new byte[0];
            }

            out.writeInt(serial);
            Protocol.writeString(out, error);
            out.writeByte(found ? 1 : 0);
            out.writeInt(secret.length);
            out.write(secret);
        } catch (IOException e) {
            // Writes to the ByteArrayOutputStream cannot fail, so this IOException comes from
            // reading the serial, e.g. an EOFException on a frame of under four bytes.
            throw new AssertionError(e);
        }

        return reply.toByteArray();
    }

    /**
     * Reads an item stored by expo-secure-store, under {@code service-account} or else
     * under the bare account. Returns the plaintext, or {@code null} when there is no
     * such item; malformed or undecryptable unprefixed items also count as none.
     */
    private static byte[] readExpo(
        Context context,
        String service,
        String account,
        Keyring keyring
    ) throws GeneralSecurityException, IOException, JSONException {
        // Lookup order, for service "mail" and account "alice": first the key "mail-alice", then
        // "alice".
        final var prefs = context.getSharedPreferences(EXPO_PREFS, Context.MODE_PRIVATE);
        var json = prefs.getString(service + "-" + account, null);
        final var unprefixed = json == null;
        if (unprefixed) json = prefs.getString(account, null);
        if (json == null) return null;
        JSONObject expoValue;
        try {
            expoValue = new JSONObject(json);
        } catch (JSONException e) {
            // A malformed prefixed item is an error. A bare-account item may belong to another
            // service, so a malformed one counts as absent.
            if (unprefixed) return null;
            throw e;
        }

        // an item bound to another keystore alias is not this service's
        final var requiredAlias = expoValue.optString(EXPO_KEYSTORE_ALIAS, "");
        // A missing or empty alias passes, leaving the keystore lookup below to decide.
        if (!requiredAlias.isEmpty() && !requiredAlias.equals(service)) return null;

        // items that need user authentication cannot be read here
        final var auth = expoValue.opt(EXPO_REQUIRE_AUTH);
        // Missing, JSON null, false and "none" are accepted. The known authentication values raise
        // one error and any other value another; handle reports both as errors, not as "not
        // found".
        if (auth != null && auth != JSONObject.NULL && !Boolean.FALSE.equals(auth)
            && !"none".equals(auth)) {
            if (Boolean.TRUE.equals(auth) || "biometry".equals(auth) || "deviceCredentials".equals(auth)) {
                throw new GeneralSecurityException(
                    "expo-secure-store item requires user authentication"
                );
            }
            throw new GeneralSecurityException(
                "unknown expo-secure-store requireAuthentication value"
            );
        }

        // usesKeystoreSuffix selects the alias that carries the unauthenticated suffix
        final var scheme = expoValue.optString(EXPO_SCHEME, "");
        // Example: scheme "aes", service "mail" and a true suffix flag give the alias
        // "AES/GCM/NoPadding:mail:keystoreUnauthenticated".
        final var unauth = expoValue.optBoolean(EXPO_USES_KEYSTORE_SUFFIX, false);
        try {
            if (EXPO_SCHEME_AES.equals(scheme)) {
                final var alias = expoKeystoreAlias(EXPO_AES_CIPHER, service, unauth);
                final var entry = keyring.entry(alias);
                // A missing keystore entry counts as no item, for prefixed and unprefixed items
                // alike.
                if (entry == null) return null;
                if (!(entry instanceof KeyStore.SecretKeyEntry aes)) {
                    throw new GeneralSecurityException("keystore entry " + alias
                        + " is not a secret key");
                }
                return decryptExpoAES(expoValue, aes.getSecretKey());
            } else if (EXPO_SCHEME_HYBRID.equals(scheme)) {
                // the item's AES key is itself encrypted under the keystore's RSA private key
                final var alias = expoKeystoreAlias(EXPO_RSA_CIPHER, service, unauth);
                final var entry = keyring.entry(alias);
                if (entry == null) return null;
                if (!(entry instanceof KeyStore.PrivateKeyEntry rsa)) {
                    throw new GeneralSecurityException("keystore entry " + alias
                        + " is not a private key");
                }
                // The RSA step yields the raw AES key bytes, which then go through the same GCM
                // decryption as the aes scheme.
                final var esk = decodeBase64(expoValue.getString(EXPO_ENCRYPTED_KEY));
                final var cipher = rsaCipher();
                cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivateKey());
                return decryptExpoAES(expoValue, new SecretKeySpec(cipher.doFinal(esk),
                    "AES"));
            }
            // an unknown scheme on an unprefixed item counts as no item
            if (unprefixed) return null;
            // Only a prefixed item with an unknown or empty scheme reaches this error.
            throw new GeneralSecurityException("unknown expo-secure-store scheme " + scheme);
        } catch (BadPaddingException stale) {
            // a key that no longer fits an unprefixed item counts as no item
            if (unprefixed) return null;
            // BadPaddingException covers both a GCM tag mismatch (AEADBadTagException is a
            // subclass) and an RSA padding failure. Other exceptions propagate for unprefixed
            // items too.
            throw stale;
        }
    }

    // expo's keystore alias: cipher transformation and service, plus the
    // unauthenticated suffix when the item uses it
    private static String expoKeystoreAlias(
        String transformation,
        String service,
        boolean unsuffix
    ) {
        // For example, "RSA/None/PKCS1Padding" and "mail" give "RSA/None/PKCS1Padding:mail".
        final var original = transformation + ":" + service;
        return unsuffix ? original + ":" + EXPO_UNAUTHENTICATED_SUFFIX : original;
    }

    // AES-GCM with the item's stored iv and tag length
    private static byte[] decryptExpoAES(JSONObject entryValue, SecretKey key)
        throws GeneralSecurityException, JSONException {
        final var ct = decodeBase64(entryValue.getString(EXPO_CIPHERTEXT));
        final var iv = decodeBase64(entryValue.getString(EXPO_IV));
        final var tlen = entryValue.getInt(EXPO_TLEN);

        // Short tags are refused before the cipher is set up; a missing "tlen" field has already
        // thrown JSONException.
        if (tlen < EXPO_MIN_TAG_BITS) {
            throw new GeneralSecurityException(
                "GCM tag length " + tlen + " is below " + EXPO_MIN_TAG_BITS
            );
        }

        final var cipher = Cipher.getInstance(EXPO_AES_CIPHER);
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            new GCMParameterSpec(tlen, iv)
        );

        // No AAD is used for these items. A tag mismatch throws AEADBadTagException, which
        // readExpo catches as a BadPaddingException.
        return cipher.doFinal(ct);
    }

    // falls back to the ECB spelling when the provider lacks the None one
    private static Cipher rsaCipher() throws GeneralSecurityException {
        try {
            return Cipher.getInstance(EXPO_RSA_CIPHER);
        } catch (NoSuchAlgorithmException e) {
            // The same RSA PKCS#1 v1.5 transformation under the name more providers register.
            return Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
    }

    // stored Base64 may contain line breaks
    private static byte[] decodeBase64(String value) {
        // The basic decoder rejects any other non-alphabet character with
        // IllegalArgumentException, which handle reports as an error.
        return Base64.getDecoder().decode(value.replaceAll("\\s+", ""));
    }

    /**
     * Removes expo-secure-store's copies of the item: the prefixed entry, and the
     * unprefixed one when it belongs to this service.
     */
    private static void removeExpo(
        Context context,
        String service,
        String account,
        Keyring keyring
    ) throws GeneralSecurityException, IOException {
        final var prefs = context.getSharedPreferences(EXPO_PREFS, Context.MODE_PRIVATE);
        // Presence alone decides removal of the prefixed entry; its contents are not inspected.
        final var prefixed = prefs.contains(service + "-" + account);
        var unprefix = false;
        // A bare-account entry is removed only if its alias equals the service, or, with no alias,
        // this service's keystore alias for its scheme exists. An unknown scheme or malformed JSON
        // leaves it in place.
        if (prefs.contains(account)) {
            final var raw = prefs.getString(account, null);
            if (raw != null) {
                try {
                    final var json = new JSONObject(raw);
                    final var alias = json.optString(EXPO_KEYSTORE_ALIAS, "");
                    if (!alias.isEmpty()) {
                        unprefix = alias.equals(service);
                    } else {
                        final var scheme = json.optString(EXPO_SCHEME, "");
                        final var unauth = json.optBoolean(
                            EXPO_USES_KEYSTORE_SUFFIX,
                            false
                        );
                        if (EXPO_SCHEME_AES.equals(scheme)) {
                            unprefix =
                                keyring.containsAlias(
                                    expoKeystoreAlias(EXPO_AES_CIPHER, service, unauth)
                                );
                        } else if (EXPO_SCHEME_HYBRID.equals(scheme)) {
                            unprefix =
                                keyring.containsAlias(
                                    expoKeystoreAlias(EXPO_RSA_CIPHER, service, unauth)
                                );
                        }
                    }
                } catch (JSONException expendable) {}
            }
        }

        // With nothing to remove, no editor is opened.
        if (!prefixed && !unprefix) return;

        final var edit = prefs.edit();
        if (prefixed) edit.remove(service + "-" + account);
        if (unprefix) edit.remove(account);
        // commit writes synchronously, so the removal is persisted before the worker builds the
        // reply.
        edit.commit();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        // Each field is a 4-byte big-endian length followed by that many bytes; a stream that ends
        // early throws EOFException.
        final var value = new byte[in.readInt()];
        in.readFully(value);

        return value;
    }

    /**
     * The GCM AAD: the service, length-prefixed, then the account, so that one
     * can not be read as the other.
     */
    private static byte[] associated(byte[] service, byte[] account) {
        // Example: service "ab" and account "c" give [0, 0, 0, 2, 'a', 'b', 'c'], 7 bytes. The
        // account needs no length prefix because it runs to the end.
        final var aad = new byte[4 + service.length + account.length];
        aad[0] = (byte) (service.length >>> 24);
        aad[1] = (byte) (service.length >>> 16);
        aad[2] = (byte) (service.length >>> 8);
        aad[3] = (byte) service.length;

        System.arraycopy(service, 0, aad, 4, service.length);
        System.arraycopy(account, 0, aad, 4 + service.length, account.length);

        return aad;
    }

    /**
     * One file per (service, account), named by the hex SHA-256 of the pair,
     * so neither part appears in the file name.
     */
    private static File file(Context context, byte[] service, byte[] account)
        throws GeneralSecurityException {
        // Hashing the length-prefixed encoding keeps distinct pairs such as ("ab","c") and
        // ("a","bc") on distinct names. The 32-byte digest becomes 64 hex characters.
        final var sha = MessageDigest.getInstance("SHA-256")
            .digest(associated(service, account));

        var name = new StringBuilder(sha.length * 2);
        for (byte b : sha) name.append(String.format("%02x", b));
        
        // The directory is created only by write; get checks for the file before reading, so a
        // missing directory reads as not found.
        return new File(new File(context.getNoBackupFilesDir(), DIR), name.toString());
    }

    /** Write the whole at once, atomically; with failure no reader ever sees part of it. */
    private static void write(File target, byte[] content) throws IOException {
        final var dir = target.getParentFile();
        // mkdirs is attempted only when the directory is missing; failing to create it aborts
        // before any write starts.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);

        final var atomic = new AtomicFile(target);
        // startWrite opens a new file beside the target. finishWrite syncs it and makes it the
        // target, and failWrite discards it, leaving the previous contents in place.
        final FileOutputStream out = atomic.startWrite();

        try {
            out.write(content);
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            throw e;
        }
    }

    private static KeyStore androidKeyStore() throws GeneralSecurityException, IOException {
        final var keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);

        return keyStore;
    }

    private static byte[] encrypt(byte[] plaintext, byte[] aad, Keyring keyring)
        throws GeneralSecurityException, IOException {
        // Set up without an IV, so the keystore picks a fresh one for every encryption; it is read
        // back with getIV and stored in the file.
        final var cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyring.nsgoKey());
        cipher.updateAAD(aad);

        final var sealed = cipher.doFinal(plaintext);
        final var iv = cipher.getIV();
        final var container = new ByteArrayOutputStream(2 + iv.length + sealed.length);
        // write(int) keeps only the low byte, so the IV length must fit in 0 to 255. Example: a
        // 12-byte IV and a 5-byte secret give 1 + 1 + 12 + 5 + 16 (tag) = 35 bytes.
        container.write(FORMAT);
        container.write(iv.length);
        container.write(iv);
        container.write(sealed);

        return container.toByteArray();
    }

    private static byte[] decrypt(byte[] container, byte[] aad, Keyring keyring)
        throws GeneralSecurityException, IOException {
        // Checks the format byte and that the declared IV fits. A ciphertext too short for its tag
        // is left for GCM to reject.
        if (container.length < 2 || container[0] != FORMAT || container.length < 2 + (container[1] & 0xff)) {
            throw new IOException("the secret's file is not one this runtime wrote");
        }

        // The mask reads the length byte as 0 to 255 rather than as a signed value.
        final var ivLength = container[1] & 0xff;
        final var cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyring.nsgoKey(),
            new GCMParameterSpec(TAG_BITS, container, 2, ivLength)
        );

        cipher.updateAAD(aad);
        // The range passed holds the ciphertext followed by the 16-byte tag; the IV bytes before
        // it are used only as the GCM parameter.
        return cipher.doFinal(container, 2 + ivLength, container.length - 2 - ivLength);
    }

    /**
     * The key source behind {@link #decrypt(byte[], byte[], Keyring) decrypt},
     * {@link #encrypt(byte[], byte[], Keyring) encrypt} and
     * {@link #readExpo(Context, String, String, Keyring) readExpo}.
     */
    interface Keyring {
        /**
         * Must return the same key on every call, or files written earlier can no longer be
         * opened.
         */
        SecretKey nsgoKey() throws GeneralSecurityException, IOException;

        /**
         * Returns null when the alias is absent; readExpo treats that as no item.
         */
        KeyStore.Entry entry(String alias) throws GeneralSecurityException, IOException;

        /**
         * Used by removeExpo to decide whether an unaliased bare-account item belongs to this
         * service.
         */
        boolean containsAlias(String alias) throws GeneralSecurityException, IOException;
    }
}
