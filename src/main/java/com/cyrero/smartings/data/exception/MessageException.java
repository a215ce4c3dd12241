/*
 * Checked exception with an optional message and no error code.
 */
package com.cyrero.smartings.data.exception;

/**
 * Exception carrying a message.
 */
public class MessageException extends Exception {

    public MessageException() {}

    public MessageException(String message) {
        super(message);
    }

}
