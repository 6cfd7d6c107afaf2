package com.welletro.filebrowserfull.json.license;

/**
 * Command codes of the licence server envelope (JsonLicenseCommand.command).
 */
public final class LicenseCommands {
    /** Register a licence key for this device; a success carries the auth token. */
    public static final int ADD_LICENSE = 1;
    /** Check the token of a licence registered before. */
    public static final int CHECK_LICENSE = 2;

    private LicenseCommands() {
    }
}
