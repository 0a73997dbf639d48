// Stand-in for the Batch push SDK: the members the app calls; no push service is reached. Not the library's code.
package com.batch.android;

import android.content.Intent;

public final class Batch {

    /** The extra that a push sent through Batch carries; other pushes are the app's own. */
    static final String PUSH_EXTRA = "com.batch";

    public static final class User {
        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }
    }

    public static final class Push {
        public static boolean isBatchPush(Intent intent) {
            return intent != null && intent.hasExtra(PUSH_EXTRA);
        }
    }
}
