/*
 * Stand-in for firebase-encoders (com.google.firebase:firebase-encoders): thrown when a value
 * can't be encoded. Not the vendor library.
 */
package com.google.firebase.encoders;

import java.io.IOException;

public final class EncodingException extends IOException {
    public EncodingException(String message) {
        super(message);
    }
}
