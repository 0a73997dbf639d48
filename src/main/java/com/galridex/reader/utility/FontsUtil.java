package com.galridex.reader.utility;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Fonts for question text in scripts the device may lack. Each font is downloaded once into the
 * app's cache and read from there afterwards.
 */
public class FontsUtil {

    private final File mFontDir;

    public FontsUtil(Context context) {
        mFontDir = new File(context.getCacheDir(), "fonts");
    }

    /**
     * Path of the cached font file, downloading downloadUrl first when it is not cached yet. After
     * a failed download no file exists at the path, so opening it fails and the page keeps its
     * default font.
     */
    public synchronized String getFontPath(String fontName, String downloadUrl) {
        File font = new File(mFontDir, fontName + ".ttf");
        if (!font.exists()) {
            File part = new File(mFontDir, fontName + ".part");
            try {
                FileUtils.copyURLToFile(new URL(downloadUrl), part, 30000, 30000);
                if (!part.renameTo(font)) {
                    part.delete();
                }
            } catch (IOException e) {
                part.delete();
                GalridexLogger.error("FontsUtil", "Font " + fontName + " not downloaded: " + e);
            }
        }
        return font.getAbsolutePath();
    }
}
