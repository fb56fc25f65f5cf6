package com.android.mms;

/**
 * An MMS part has a content type that cannot be shown.
 */
public class UnsupportContentTypeException extends Exception {

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
