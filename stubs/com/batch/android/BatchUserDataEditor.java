// Stand-in for the Batch push SDK's user editor: keeps the identifier saved last in memory. Not the library's code.
package com.batch.android;

public final class BatchUserDataEditor {

    static volatile String sSavedIdentifier;

    private String mIdentifier;

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor setIdentifier(String identifier) {
        mIdentifier = identifier;
        return this;
    }

    public void save() {
        sSavedIdentifier = mIdentifier;
    }
}
