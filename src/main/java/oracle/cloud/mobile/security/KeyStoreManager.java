/*
 * Keeps strings encrypted in app-private files, using RSA key pairs held in the Android KeyStore,
 * behind one lazily created shared instance. init must run first: it loads the keystore and keeps
 * the context that file paths and key specs come from. addKey creates a key pair for an alias if
 * none exists and records the alias in mAlias. encryptString then uses that alias for the public
 * key and the target file, appending one RSA block per 128-byte chunk of text. decryptString reads
 * a file back in 256-byte blocks, decrypts each block with the private key and joins the results.
 */
package oracle.cloud.mobile.security;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import oracle.cloud.mobile.logger.Logger;

public class KeyStoreManager {
    private static final String TAG = KeyStoreManager.class.getSimpleName();
    private KeyStore keyStore;
    /**
     * Held weakly, so get() returns null once the context has been collected; addKey on API 17–22,
     * encryptString and decryptString all call get() on it.
     */
    private WeakReference<Context> mContext = null;
    private AccountManager manager;
    public static KeyStoreManager keyStoreManager = null;
    /**
     * Set by addKey and read by encryptString, so addKey must run before encryptString for the
     * intended key and file to be used.
     */
    private String mAlias = null;
    private static final String FILE_NAME1 = "mcs_sc1.txt";
    private static final String FILE_NAME2 = "mcs_sc2.txt";
    private List<String> stringList;

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * instance has no keystore until init runs.
     */
    public static KeyStoreManager getInstance() {
        if (keyStoreManager == null) {
            keyStoreManager = new KeyStoreManager();
        }
        return keyStoreManager;
    }

    public void init(final Context activityContext) throws IOException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException {
        // The AccountManager and the context reference are stored before the keystore is opened,
        // so they stay set even when loading fails.
        manager = AccountManager.get(activityContext);
        mContext = new WeakReference<Context>(activityContext);

        //Get a reference to the Keystore provider
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases
            // or entries can be read; every other method except deleteFiles uses keyStore.
            keyStore.load(null);
            refreshKeys();
        } catch (IOException e) {
            // Each checked exception is logged and rethrown unchanged, so callers see the original
            // type.
            Logger.error(TAG, "IOException: " + e.getMessage());
            throw e;
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException: " + e.getMessage());
            throw e;
        } catch (CertificateException e) {
            Logger.error(TAG, "CertificateException: " + e.getMessage());
            throw e;
        } catch (KeyStoreException e) {
            Logger.error(TAG, "KeyStoreException: " + e.getMessage());
            throw e;
        }
    }

    public void deleteKey() throws KeyStoreException {
        int deletedKeys = 0;
        try {
            // Only entries whose alias equals "accessToken" or "expiresAt" are removed; keys added
            // under other aliases stay. The encrypted files are left in place, and deleteFiles
            // removes those.
            Enumeration<String> enumeration = keyStore.aliases();
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    String value = enumeration.nextElement();
                    if ("accessToken".equals(value) || "expiresAt".equals(value)) {
                        Logger.info(TAG, "Delete Key: " + enumeration + " - " + value);
                        keyStore.deleteEntry(value);
                        deletedKeys++;
                    }
                }

                // deletedKeys counts the matching entries, so a store that lacks both aliases logs
                // the same message as a store with no aliases at all.
                if (deletedKeys == 0) {
                    Logger.info(TAG, "deleteKey: No key aliases found");
                }
            } else {
                Logger.info(TAG, "deleteKey: No key aliases found");
            }
        } catch (KeyStoreException e) {
            Logger.error(TAG, "deleteKey: KeyStoreException: " + e.getMessage());
            throw e;
        }

    }

    public void getKeyStore() throws KeyStoreException {
        // Replaces stringList with a fresh list of every alias now in the store, logging each one
        // as it is added.
        stringList = new ArrayList<String>();
        //Iterate through all the keyStore aliases
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String value = enumeration.nextElement();
                Logger.info(TAG, enumeration + " - " + value);
                stringList.add(value);
            }
        } catch (KeyStoreException e) {
            Logger.error(TAG, "getKeyStore:KeyStoreException: " + e.getMessage());
            throw e;
        }
    }

    public void addKey(final String alias) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, InvalidKeyException {

        try {
            // The alias is recorded before the existence check, so calling addKey for an alias
            // that already has a key still selects that key and its file for the next
            // encryptString.
            mAlias = alias;
            //Check if a keyStore for a given alias doesn't exists
            if (!keyStore.containsAlias(alias)) {

                //Instantiate the key pair generator for the RSA algorithm.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                //Generate from a start to an end date and lifetime of the certificates.
                Calendar start = Calendar.getInstance();
                // end is one year after start; the API 17–22 spec uses these dates as the
                // certificate validity, and the API 23+ spec does not use them.
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                //Build the key pair spec according to the API level
                if (Build.VERSION.SDK_INT > 16 && Build.VERSION.SDK_INT < 23) {

                    // On API 17–22 a second generator is created for this spec, with a fixed
                    // subject and serial number one, and keyPairGenerator is left uninitialized.
                    // On API 16 and lower neither branch runs and no key is generated.
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext.get())
                            .setAlias(mAlias)
                            .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();

                    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    kpGenerator.initialize(spec);
                    kpGenerator.generateKeyPair();
                }

                //For Android version M and upper
                if (Build.VERSION.SDK_INT >= 23) {
                    // The key may encrypt and decrypt with PKCS#1 padding, which matches the
                    // "RSA/ECB/PKCS1Padding" transformation that encryptString and decryptString
                    // request.
                    keyPairGenerator.initialize(
                            new KeyGenParameterSpec.Builder(
                                    mAlias,
                                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA256,
                                            KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .build());
                    keyPairGenerator.generateKeyPair();
                }

                //Finally update the keystore list.
                getKeyStore();
            }
        } catch (KeyStoreException e) {
            Logger.error(TAG, "addKey:KeyStoreException: " + e.getMessage());
            throw e;
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "addKey:NoSuchAlgorithmException: " + e.getMessage());
            throw e;
        } catch (NoSuchProviderException e) {
            Logger.error(TAG, "addKey:NoSuchProviderException: " + e.getMessage());
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error(TAG, "addKey:InvalidAlgorithmParameterException: " + e.getMessage());
            throw e;
        } catch (ProviderException e) {
            // ProviderException is unchecked; it is caught here so that it is logged before being
            // rethrown.
            Logger.error(TAG, "addKey:ProviderException: " + e.getMessage());
            throw e;
        }
    }

    public void refreshKeys() throws KeyStoreException {
        // The aliases go into a local list that is neither returned nor stored, so a caller sees
        // only whether listing succeeded, by way of the logged and rethrown KeyStoreException.
        ArrayList arrayList = new ArrayList();

        //Iterate through all the keyStore aliases
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String value = enumeration.nextElement();
                arrayList.add(value);
            }
        } catch (KeyStoreException e) {
            Logger.error(TAG, "refreshKeys:KeyStoreException: " + e.getMessage());
            throw e;
        }
    }

    public void encryptString(String text) throws Exception {

        File file = null;
        CipherOutputStream writer = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String fileName = null;

        try {
            // The key comes from mAlias, set by the last addKey call; the public key is read from
            // the certificate stored with the private entry.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(mAlias, null);
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // Empty text is only logged and writes nothing. A null text fails here with a
            // NullPointerException, which the catch below wraps in a plain Exception.
            if (text.isEmpty()) {
                Logger.error(TAG, "encryptString: Text to be encrypted can not be null.");
                return;
            }
            //Create a new cipher instance of the RSA algorithm
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            //Initialize a cipher in encrypt mode and passes the public key into it
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Aliases that contain "accessToken" write to one file and all other aliases to a
            // second file, so two different non-token aliases append to the same file.
            fileName = getFileName(mAlias);
            Logger.debug(TAG, "file name is: " + fileName);

            // getBytes uses the platform default charset, the same charset decryptString uses to
            // rebuild the string.
            byte[] subTxtBytes = text.getBytes();
            //Maximum length of a sub-text encrypted in one block
            int subTextBufferLength = 128;

            //calculate and loop the sub-text length by the appropriate block size
            int subTextLength = subTxtBytes.length;
            // The text is sliced by bytes, so every chunk fits one RSA block whatever the
            // characters. 300 bytes give 300/128 = 2 full chunks, so the loop slices 0–128,
            // 128–256 and then 256–300.
            int iterationCount = subTxtBytes.length / subTextBufferLength;
            int startIndex = 0;
            byte[] subStr = null;

            //Encrypt the subText by the appropriate block size and write in file with each subText
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The file is opened in append mode for every chunk, so each call adds its blocks
            // after any blocks written earlier to the same file; deleteFiles is what clears it.
            file = new File(mContext.get().getFilesDir(), fileName);
            while (startIndex < subTextLength) {
                // A new CipherOutputStream is built for each chunk because closing it finishes the
                // cipher operation, which yields one separate RSA block per chunk. After
                // finishing, the cipher returns to its initialized state and is reused for the
                // next chunk.
                writer = new CipherOutputStream(new FileOutputStream(file, true), cipher);
                // When the length is an exact multiple of 128 this branch never runs: 256 bytes
                // give iterationCount 2 and chunks 0–128 and 128–256, and then startIndex 256 ends
                // the loop.
                if (iterationCount == 0) {
                    //This is the last Block and can be <=128 bytes
                    subStr = Arrays.copyOfRange(subTxtBytes, startIndex, subTextLength);
                } else {
                    subStr = Arrays.copyOfRange(subTxtBytes, startIndex, startIndex + subTextBufferLength);
                }

                writer.write(subStr);
                startIndex = startIndex + subTextBufferLength;
                iterationCount = iterationCount - 1;
                writer.close();
            }

        } catch (Exception e) {
            Logger.error(TAG, "encryptString: Exception " + e.getMessage() + " occurred");
            // Any failure, including a missing key entry, is rethrown as a plain Exception that
            // carries only the original message.
            throw new Exception("Exception " + e.getMessage() + " occurred");
        } finally {
            // The writer is closed at the end of every loop pass; this close covers a failure
            // between creating a writer and closing it.
            if (writer != null) {
                writer.close();
            }
            if (null != byteArrayOutputStream) {
                byteArrayOutputStream.close();
            }
            // fileName is set only after the key and the cipher were obtained, so the length log
            // is skipped when the method failed earlier.
            if (fileName != null) {
                File storedFile = new File(mContext.get().getFilesDir() + "/" + fileName);
                Logger.info(TAG, "File length is:" + storedFile.length());
            }
        }
    }

    /**
     * Returns null when the keystore has no entry for alias; alias also selects the file through
     * getFileName, in the same way encryptString does.
     */
    public String decryptString(final String alias) throws Exception {
        CipherInputStream cipherInputStream = null;
        try {
            //Gets the privateKeyEntry based on the alias name
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

            if (privateKeyEntry == null) {
                Logger.debug(TAG, "decryptString:alias: " + alias + ", privateKeyEntry is null.");
                return null;
            }
            //Get reference to the private Key
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // A character may span two blocks, so the bytes of all blocks are decoded together.
            ByteArrayOutputStream decryptedBytes = new ByteArrayOutputStream();
            //create a new instance of cipher in Decrypt mode
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The transformation must match the one used in encryptString, or the padding check
            // fails for every block.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            String fileName = getFileName(alias);
            File file = new File(mContext.get().getFilesDir(), fileName);
            // The whole file is read into memory at once.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            byte[] randomAccessFileBytes = new byte[(int) randomAccessFile.length()];
            Logger.debug(TAG, "decryptString: File length is: " + randomAccessFileBytes.length);

            randomAccessFile.readFully(randomAccessFileBytes);
            randomAccessFile.close();

            int startIndex = 0;
            while (startIndex < randomAccessFileBytes.length) {

                //Copy the block for the key bytes to decrypt
                byte[] blockBytes = Arrays.copyOfRange(randomAccessFileBytes, startIndex, startIndex + 256);

                ByteArrayInputStream input = new ByteArrayInputStream(blockBytes);
                // The CipherInputStream finishes the cipher once its input runs out, which resets
                // the cipher so the same instance can decrypt the next block.
                cipherInputStream = new CipherInputStream(input, cipher);
                startIndex = startIndex + 256;

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The 128-byte buffer only sets how much is copied per read; the inner loop
                // continues until read returns -1.
                byte[] buf = new byte[128];
                int numberOfBytesRead;

                while ((numberOfBytesRead = cipherInputStream.read(buf)) >= 0) {
                    byteArrayOutputStream.write(buf, 0, numberOfBytesRead);
                }

                // The block bytes are joined back in file order.
                decryptedBytes.write(byteArrayOutputStream.toByteArray());
                byteArrayOutputStream.close();

            }
            // The decrypted bytes are decoded with the platform default charset.
            return new String(decryptedBytes.toByteArray());
        } catch (Exception e) {
            Logger.error(TAG, "decryptString:Exception " + e.getMessage() + " occurred");
            throw new Exception("Exception " + e.getMessage() + " occurred");
        }
    }

    /**
     * Matching is by substring: "accessToken" and any alias that contains it map to mcs_sc1.txt,
     * and "expiresAt" and every other alias map to mcs_sc2.txt.
     */
    private String getFileName(final String alias) {
        if (alias.contains("accessToken")) {
            return FILE_NAME1;
        }
        return FILE_NAME2;
    }

    /**
     * Uses the context passed in rather than the stored weak reference, so it does not depend on
     * init.
     */
    public boolean deleteFiles(final Context context) throws Exception {
        File file = null;
        boolean deleteFile1 = false;
        boolean deleteFile2 = false;
        try {
            file = new File(context.getFilesDir(), getFileName("accessToken"));
            if (file.exists()) {
                if (file.delete()) {
                    Logger.debug(TAG, "deleteFiles: " + file.getName() + " is deleted.");
                    deleteFile1 = true;
                } else {
                    Logger.debug(TAG, "deleteFiles: " + file.getName() + ": delete operation failed.");
                    deleteFile1 = false;
                }
            } else {
                Logger.debug(TAG, "deleteFiles: " + file.getName() + ": does not exists.");
            }

            file = new File(context.getFilesDir(), getFileName("expiresAt"));
            if (file.exists()) {
                if (file.delete()) {
                    Logger.debug(TAG, "deleteFiles: " + file.getName() + " is deleted.");
                    deleteFile2 = true;
                } else {
                    Logger.debug(TAG, "deleteFiles: " + file.getName() + ": delete operation failed.");
                    deleteFile2 = false;
                }
            } else {
                Logger.debug(TAG, "deleteFiles: " + file.getName() + ": does not exists.");
            }
        } catch (Exception e) {
            Logger.debug(TAG, "deleteFiles: Exception: " + e.getMessage());
        } finally {
            // Returns true only when both files existed and were deleted. If mcs_sc1.txt is
            // deleted but mcs_sc2.txt never existed, deleteFile2 stays false and the result is
            // false. Because the return sits in finally, any exception is logged and then
            // discarded.
            return deleteFile1 && deleteFile2;
        }
    }

}
