package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Singleton over one downloaded course package: the folder unzipped from its .spk, or for SD-card
 * courses the package in a storage-access tree. Like PdfFileDecryptManager, its keys come from the
 * native library hello-jni. That library, and the decoding that goes with it, are not part of this
 * build, so every read of encrypted course content stops at the key. The library is loaded only
 * there, so opening and leaving a course (getInstance, destroyInstance) never needs it.
 */
public class CourseDecryptManager {

    public static CourseDecryptManager sInstance;
    private static boolean sKeyLibraryLoaded;

    private String mCourseId;
    private String mCoursePath;
    private DocumentFile mCourseFile;

    public CourseDecryptManager() {
    }

    /** Later arguments are ignored while an instance exists; destroyInstance ends it. */
    public static synchronized CourseDecryptManager getInstance(String courseId, String coursePath) {
        if (sInstance == null) {
            sInstance = new CourseDecryptManager();
            sInstance.mCourseId = courseId;
            sInstance.mCoursePath = coursePath;
        }
        return sInstance;
    }

    public static synchronized CourseDecryptManager getInstance(Context context, String courseId, DocumentFile courseFile) {
        if (sInstance == null) {
            sInstance = new CourseDecryptManager();
            sInstance.mCourseId = courseId;
            sInstance.mCourseFile = courseFile;
        }
        return sInstance;
    }

    public static synchronized void destroyInstance(Context context) {
        sInstance = null;
    }

    /** The decrypted JSON of an entry: the course (by course id), an item or an assessment. */
    public String getJsonById(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        return new String(decrypt(id), "UTF-8");
    }

    /** An image (or other asset) of an item, decrypted for the WebView. */
    public WebResourceResponse getImageResponseByImageName(String url, String itemId, String imageName) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        decrypt(itemId + "/" + imageName);
        return null;
    }

    /** A downloaded PDF item's password, from its encrypted metadata. */
    public String getPdfPasswordById(String itemId) {
        return pdfMeta(itemId).optString("password");
    }

    public boolean isAllowDownLoad(String itemId) {
        return pdfMeta(itemId).optBoolean("allowDownload");
    }

    public boolean isAllowWaterMark(String itemId) {
        return pdfMeta(itemId).optBoolean("allowWatermark");
    }

    /** The item's PDF beside its metadata: open_book.pdf when downloading is allowed, else book.pdf. */
    public String getPdfFilePathById(String itemId) {
        return new File(new File(mCoursePath, itemId), isAllowDownLoad(itemId) ? "open_book.pdf" : "book.pdf").getPath();
    }

    public Uri getVideoIndexFilePath(String itemId) {
        return Uri.parse(keyOrStop(itemId));
    }

    /** Values the server sends encrypted (a PDF password, a Vimeo HLS URL). */
    public String getVimeoTocken(String encrypted) {
        try {
            return new String(key(encrypted), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Reads an entry of the package; the content key is native, so it stops where that key is needed. */
    private byte[] decrypt(String name) throws IOException {
        if (mCourseFile == null && (mCoursePath == null || !new File(mCoursePath).exists())) {
            throw new FileNotFoundException("No course package at " + mCoursePath);
        }
        return key(name);
    }

    /** Loads hello-jni on first need and asks it for the key of this entry; the decoder is not here. */
    private byte[] key(String name) throws IOException {
        loadKeyLibrary();
        getBookContentDecryptKeyFromJNI(name, mCourseId);
        throw new IOException("The course decoder is not part of this build");
    }

    private JSONObject pdfMeta(String itemId) {
        try {
            return new JSONObject(keyOrStop(itemId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For the members that declare no checked exception: the key failure is thrown unchecked. */
    private String keyOrStop(String name) {
        try {
            return new String(decrypt(name), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized void loadKeyLibrary() throws IOException {
        if (!sKeyLibraryLoaded) {
            try {
                System.loadLibrary("hello-jni");
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("Course keys need the native library hello-jni, which is not here", e);
            }
            sKeyLibraryLoaded = true;
        }
    }

    public native String getBookContentDecryptKeyFromJNI(String path, String courseId);
}
