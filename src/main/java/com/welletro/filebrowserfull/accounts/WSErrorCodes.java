package com.welletro.filebrowserfull.accounts;

/**
 * This enum contains all the possible error codes that can be returned by WS
 */
public enum WSErrorCodes {
	// from WS
    OK(0),
    /**
     * Codes are grouped by hundreds. Every value must be unique, because forCode returns the first
     * match.
     */
    INVALID_EMAIL(100),
    INVALID_PASSWORD(101),
    INVALID_VERIFICATION_CODE(102),
    INVALID_REQUEST(103),
    INVALID_PARAMETERS(104),

    EMAIL_ALREADY_IN_USE(200),
    USER_ALREADY_REGISTERED(201),
    USER_INELIGIBLE_LINK(202),
    USER_ALREADY_LINKED(203),

    USER_NOT_FOUND(300),
    UNKNOWN_USER_OR_PASSWORD(301),
    UNKNOWN_USER_OR_CODE(302),
    USER_APP_REGISTRATION_NOT_FOUND(303),
    BETA_ACCOUNT_CODE_NOT_FOUND(304),
    ACTIVATION_CODE_ALREADY_IN_USE(305),
    UNKNOWN_COMMAND(306),
    ACTIVATION_CODE_ALREADY_USED_BY_USER(307),

    FORGOT_PASSWORD_ALREADY_SENT(400),
	EMAIL_LINK_ALREADY_VERIFIED(401),
	USER_LINK_ALREADY_EXISTS(402),

	FAILED_SENDING_EMAIL(500),

	ACCESS_DENIED(600),

    IN_APP_UNKNOWN_TRANSACTION_PROCESSING_ERROR(700),
    IN_APP_UNKNOWN_PLATFORM(701),
    IN_APP_INVALID_RECEIPT(702),
    IN_APP_INVALID_RECEIPT_FORMAT(703),

	// synthetic error code - not from WS
	UNKNOWN_ERROR(1000),
	// blank/unregistered user
	BLANK_USER(1001),
	;

    private int mCode;

    WSErrorCodes(int code) {
        mCode = code;
    }

	/**
	 * Retrieve the appropriate WSErrorCodes equivalent of the given error code
	 * @param errorCode the error code
	 * @return the error code
	 */
    public static WSErrorCodes forCode(int errorCode) {
        // Linear scan over all values. Any unlisted number, for example 999, maps to
        // UNKNOWN_ERROR.
        for (WSErrorCodes code : values()) {
            if (code.mCode == errorCode)
                return code;
        }
		return UNKNOWN_ERROR;
    }

    public int getCode() {
        return mCode;
    }

}
