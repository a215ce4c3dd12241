package com.cyrero.smartings.data.exception;

/**
 * Exception that wraps another throwable.
 */
public class WrappedException extends Exception {

    /**
     * The no-argument form leaves both the message and the cause null.
     */
    public WrappedException() {}

    /**
     * Constructor.
     *
     * @param throwable The wrapped throwable.
     */
    public WrappedException(Throwable throwable) {
        super(throwable);
    }

}
