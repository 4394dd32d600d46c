/*
 * Stand-in for firebase-encoders (com.google.firebase:firebase-encoders): an encoder of values of
 * one type into a context. Not the vendor library.
 */
package com.google.firebase.encoders;

import java.io.IOException;

public interface Encoder<TValue, TContext> {
    void encode(TValue value, TContext context) throws IOException;
}
