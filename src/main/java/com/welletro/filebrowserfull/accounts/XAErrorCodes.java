package com.welletro.filebrowserfull.accounts;

/**
 * This enum contains all the possible error codes that can be returned by the xacto server
 */
public enum XAErrorCodes {

    /**
     * Most values match HTTP status numbers.
     */
    OK(200),
    BAD_INPUT_PARAM(400),
    TOKEN_BAD_OR_EXPIRED(401),
    BAD_XAUTH_REQUEST(403),
    FILE_NOT_FOUND(404),
    UNEXPECTED_METHOD(405),
    /**
     * DynamicHost.getXacto returns this constant's name when its request fails.
     */
    SERVER_ERROR(500),
    FILE_SIZE_LIMIT_EXCEEDED(503),
    OVER_CLOUDBIN_QUOTA(507),
    UNKNOWN_COMPANION(570),

    // synthetic error code - not from the server
    UNKNOWN_ERROR(999)
    ;

    private int mCode;

    XAErrorCodes(int code) {
        mCode = code;
    }

    /**
     * Retrieve the appropriate xactoErrorCodes equivalent of the given error code
     * @param errorCode the error code
     * @return the error code
     */
    public static XAErrorCodes forCode(int errorCode) {
        // Any unlisted number maps to UNKNOWN_ERROR (999). Values must stay unique.
        for (XAErrorCodes code : values()) {
            if (code.mCode == errorCode)
                return code;
        }
        return UNKNOWN_ERROR;
    }

    public int getCode() {
        return mCode;
    }

}
