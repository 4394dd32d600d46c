/*
 * Stand-in for firebase-encoders (com.google.firebase:firebase-encoders): encodes an object as a
 * set of named fields into an ObjectEncoderContext. Not the vendor library.
 */
package com.google.firebase.encoders;

public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {
}
