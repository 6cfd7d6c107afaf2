/*
 * Stand-in for the licensing library's ValidationException: a stored value that does not decrypt.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
