/*
 * Opens an encrypted book archive once per process and maps each decrypted entry name to the
 * encrypted name stored in the zip, so content can be requested by plain paths such as "toc.json"
 * or "documents/<id>.pdf". Names are decrypted with AES/CBC under a key derived from the book id,
 * and content under a key derived from both the entry path and the book id; each key and the IV
 * are the SHA-1 of a string from the native library, cut to 16 bytes. The archive, name map and
 * path are static, so getInstance must run first, and destroyInstance must close the archive
 * before another book can be opened.
 */
package com.galridex.reader.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class PdfFileDecryptManager {

    private static PdfFileDecryptManager sInstance;
    static {
        // Runs once when the class is first initialised, before any instance exists; the four
        // native methods below resolve against this library, and loading throws an error if it is
        // absent.
        System.loadLibrary("hello-jni");
    }
    // we'll store the book file
    private static ZipFile bookFile;

    // we'll store all the files and the original names here,
    // because the names are encrypted in the zip file
    // so to identify a file we need to decrypt all file names and hash it into a dictionary
    private static Map<String, String> sfilesMap = new HashMap<>();
    /**
     * Only the part before the last "/" is used, as the folder for the extracted book.pdf; a path
     * without "/" makes that substring call throw.
     */
    private static String bookPath = "";
    /**
     * Fed to the native key functions for both the name key and the content keys.
     */
    private String bookId;

    /**
     * Only the first call after class load or destroyInstance opens the archive; later calls
     * return the existing instance and ignore the given bookId and path. If the zip cannot be
     * opened, the error is printed, bookFile stays null, and the constructor's catch leaves the
     * instance with no names mapped.
     */
    public static synchronized PdfFileDecryptManager getInstance(Context context,
                                                                 String bookId, String path) {
        if (sInstance == null) {
            bookPath = path;

            try {

                bookFile = new ZipFile(new File(path));

            } catch (ZipException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The constructor reads bookFile, so the archive has to be opened before this line.
            sInstance = new PdfFileDecryptManager(bookId);
        }
        return sInstance;
    }

    private PdfFileDecryptManager(String bookId) {
        try {
            this.bookId = bookId;
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipherForEncryption.init(Cipher.DECRYPT_MODE, generateFilenameDecryptKey(), new IvParameterSpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(getEncryptedIV()), 16)));

            Enumeration zipFileEntries = bookFile.entries();
            // Built by the same derivation as generateFilenameDecryptKey, and reused for every
            // entry rather than rehashed per name.
            SecretKeySpec bookContentDecrypt = getFileNameEncryptedKey();

            //Iterate through contents  and add to map
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                // The key is the decrypted name and the value is the stored name that getEntry
                // needs. A name that fails to decrypt is stored under a null key, and two entries
                // with the same decrypted name keep only the later one. The map is never cleared,
                // so names from a previously opened book remain.
                sfilesMap.put(decryptFileName(entry.getName(), bookContentDecrypt), entry.getName());
            }
        } catch (Exception e) {
            // Any failure ends the loop early, leaving only the names mapped so far.
            e.printStackTrace();
        }


    }

    public static synchronized void destroyInstance(Context context) {
        // Removes the extracted book.pdf written by getBookPath, but only if it resolves inside
        // the book's folder. The archive is closed; the name map is left as it is, so a new
        // instance adds to the old map.
        if (bookFile != null && sfilesMap != null) {
            String entryName = sfilesMap.get("documents/book.pdf");
            ZipEntry entry = entryName != null ? bookFile.getEntry(entryName) : null;
            if (entry != null) {
                // Same folder rule as getBookPath, so the file removed is the one it wrote.
                String bookFolder = bookPath.substring(0, bookPath.lastIndexOf("/"));
                File file = new File(bookFolder, entry.getName());
                if (isInsideFolder(new File(bookFolder), file) && file.exists()) {
                    file.delete();
                }
            }

        }
        if (bookFile != null) {
            try {
                bookFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so the next getInstance opens the archive again instead of reusing a closed
            // one.
            bookFile = null;
        }
        sInstance = null;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
     * that folder "/a/b" does not accept "/a/bc/x". If either path cannot be resolved, the file
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // generate the decrypt key for file names in book file
    private SecretKeySpec getFileNameEncryptedKey() {
        byte[] key = null;
        try {

            // Derivation: the UTF-8 bytes of the native string are hashed with SHA-1 to 20 bytes,
            // and the first 16 are kept as an AES-128 key. If a step throws, key stays null and
            // the SecretKeySpec constructor throws IllegalArgumentException.
            key = (generateFilenameDecryptKeyFromJNI(bookId)).getBytes("UTF-8");

            key = MessageDigest.getInstance("SHA-1").digest(key);

            key = Arrays.copyOf(key, 16); // use only first 128 bit

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }

    // generate the decrypt key value from the book id
    private SecretKeySpec generateFilenameDecryptKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Same derivation as getFileNameEncryptedKey, but failures are thrown to the caller
        // instead of printed.
        byte[] key = (generateFilenameDecryptKeyFromJNI(bookId)).getBytes("UTF-8");
        byte[] digestOfPassword = MessageDigest.getInstance("SHA-1").digest(key);
        key = Arrays.copyOf(digestOfPassword, 16); // use only first 128 bit

        return new SecretKeySpec(key, "AES");
    }

    /**
     * A CBC IV must be exactly one AES block of 16 bytes, so the SHA-1 of the native string is cut
     * to 16. Returns null only if hashing fails; decryptFileName and decryptBookContent both use
     * this same IV.
     */
    private byte[] getEncryptedIV() {
        String iv = getEncryptedIVFromJNI();
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(iv.getBytes("UTF-8")), 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    // decrypt a hex-encoded file name from the zip file
    private String decryptFileName(String encryptedFileName, SecretKeySpec secretKey) throws UnsupportedEncodingException {

        // Stored names are the hex text of the ciphertext. Returns null on any failure, such as
        // bad padding from a wrong key or a name that is not hex.
        try {
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipherForEncryption.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(getEncryptedIV()));

            return new String(aesCipherForEncryption.doFinal(hexStringToByteArray(encryptedFileName)), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "4A" gives (4 << 4) + 10 = 74.
     * An odd-length string throws on its last pair, which decryptFileName catches.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // decrypt the bookfile contents
    private byte[] decryptBookContent(byte[] encrypted, String path) throws UnsupportedEncodingException {
        // Each entry has its own key derived from its plain path, so the path passed here must
        // match the one used as the map key. Any failure returns an empty array rather than
        // throwing.
        byte[] content = null;
        try {
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipherForEncryption.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(path), new IvParameterSpec(getEncryptedIV()));

            content = aesCipherForEncryption.doFinal(encrypted);


        } catch (Exception e) {
            e.printStackTrace();
            content = "".getBytes("UTF-8");
        }
        return content;

    }

    // get content of the TOC of the book
    public String getToc() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The plain name finds the stored entry through the map, and the same plain name selects
        // the content key.
        ZipEntry entry = bookFile.getEntry(sfilesMap.get("toc.json"));
        byte[] content = IOUtils.toByteArray(bookFile.getInputStream(entry));
        String decryptedJson = new String(decryptBookContent(content, "toc.json"), "UTF-8");
        return decryptedJson;
    }

    // get content of the meta data of the book
    public String getMeta() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        ZipEntry entry = bookFile.getEntry(sfilesMap.get("meta.json"));
        byte[] content = IOUtils.toByteArray(bookFile.getInputStream(entry));
        String decryptedJson = new String(decryptBookContent(content, "meta.json"), "UTF-8");
        return decryptedJson;
    }

    // generate the decrypt key for the boook contents
    private SecretKeySpec getBookContentDecryptKey(String path) {
        // Same SHA-1, first-16-byte derivation as the name key, but the native string depends on
        // both the entry path and the book id; a failed step leaves a null key that makes
        // SecretKeySpec throw.
        byte[] key = null;
        try {
            key = (getBookContentDecryptKeyFromJNI(path, bookId)).getBytes("UTF-8");

            key = MessageDigest.getInstance("SHA-1").digest(key);


            key = Arrays.copyOf(key, 16); // use only first 128 bit

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }

    /**
     * A chapter id of "3" reads and decrypts "documents/3.pdf"; the whole entry is loaded into
     * memory before decryption.
     */
    public byte[] getDocument(String chapterId) throws IOException {
        ZipEntry entry = bookFile.getEntry(sfilesMap.get("documents/" + chapterId + ".pdf"));
        byte[] content = IOUtils.toByteArray(bookFile.getInputStream(entry));
        content = decryptBookContent(content, "documents/" + chapterId + ".pdf");
        return content;
    }

    /**
     * Unlike getDocument, this copies the entry's bytes without decrypting them, and names the
     * file after the stored encrypted entry name. Returns null when that name resolves outside the
     * book folder or when the copy fails.
     */
    public String getBookPath() {
        ZipEntry entry = bookFile.getEntry(sfilesMap.get("documents/book.pdf"));

        // For a path "/x/books/42/book.zip" the folder is "/x/books/42".
        String bookFolder = bookPath.substring(0, bookPath.lastIndexOf("/"));
        File bookTemp = new File(bookFolder, entry.getName());

        if (!isInsideFolder(new File(bookFolder), bookTemp)) {
            return null;
        }

        // An existing file is reused as is; a failed copy removes its partly written file.
        if (bookTemp.exists()) {
            return bookTemp.getAbsolutePath();
        } else {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = bookFile.getInputStream(entry);
                fileOutputStream = new
                        FileOutputStream(bookTemp);
                IOUtils.copy(inputStream, fileOutputStream);
                // Closed inside the try so that a failure while flushing is caught and handled
                // like a failed copy.
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(fileOutputStream);
                bookTemp.delete();
                return null;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return bookTemp.getAbsolutePath();

    }

    /**
     * Uses the id passed in, not the one this instance was created with.
     */
    public String getPdfKey(String bookId) {
        return getPdfEncryptionKeyFromJni(bookId);
    }

    /**
     * Implemented in the library loaded by the static block; their string results feed the key and
     * IV derivations above.
     */
    public native String generateFilenameDecryptKeyFromJNI(String bookId);

    public native String getBookContentDecryptKeyFromJNI(String path, String bookId);

    public native String getEncryptedIVFromJNI();

    public native String getPdfEncryptionKeyFromJni(String bookId);

}
