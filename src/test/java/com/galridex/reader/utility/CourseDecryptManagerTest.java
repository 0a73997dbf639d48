/*
 * Creates an empty downloaded-course folder and asks the decrypt manager for a course's JSON,
 * expecting it to fail at the native library.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** An encrypted downloaded course runs to the missing native key (hello-jni) and stops there. */
@RunWith(RobolectricTestRunner.class)
public class CourseDecryptManagerTest {

    @Test
    public void downloadedCourseStopsAtTheNativeKey() throws Exception {
        // mkdirs must return true, so the folder must not already exist in this sandbox.
        File course = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/u1/5e0600000000000000000003");
        assertTrue(course.mkdirs());
        CourseDecryptManager.destroyInstance(null); // leaving a course needs no library
        try {
            CourseDecryptManager.getInstance("5e0600000000000000000003", course.getPath()).getJsonById("5e0600000000000000000003");
            fail("decrypted without the native key");
        } catch (FileNotFoundException e) {
            fail("the package was not found");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        } finally {
            // Clears the singleton so other tests never reuse this instance.
            CourseDecryptManager.destroyInstance(null);
        }
    }
}
