package com.brivaro.app;

/** A failed server call; the message is the server's own text, or a local one when it can't be reached. */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
