/*
 * A failed server call; the message is the server's own text, or a local one when it can't be
 * reached.
 */
package com.brivaro.app;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
