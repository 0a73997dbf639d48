package com.galridex.reader.utility;

/**
 * The parts of a verified SafetyNet attestation that the app checks. OfflineVerify gives one
 * without integrity and without a package name when the attestation cannot be verified.
 */
public class AttestationStatement {

    private final boolean basicIntegrity;

    private final String apkPackageName;

    public AttestationStatement(boolean basicIntegrity, String apkPackageName) {
        this.basicIntegrity = basicIntegrity;
        this.apkPackageName = apkPackageName;
    }

    public boolean hasBasicIntegrity() {
        return basicIntegrity;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }
}
