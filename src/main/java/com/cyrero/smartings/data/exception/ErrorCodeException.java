package com.cyrero.smartings.data.exception;

/**
 * Exception carrying an optional error code.
 */
public class ErrorCodeException extends Exception {
    // -1 when no error code is set.

    public int errorCode = -1;

    public ErrorCodeException() {}

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public ErrorCodeException(String message) {
        super(message);
    }

    /**
     * Wrapping a throwable keeps errorCode at -1, so DefaultSubscriber skips the code check.
     */
    public ErrorCodeException(Throwable throwable) {
        super(throwable);
    }

    /**
     * This is the only constructor that sets a code.
     */
    public ErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

}
