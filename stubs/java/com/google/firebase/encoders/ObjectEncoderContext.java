/*
 * Stand-in for firebase-encoders (com.google.firebase:firebase-encoders): where an ObjectEncoder
 * writes an object's fields. Not the vendor library.
 */
package com.google.firebase.encoders;

public interface ObjectEncoderContext {
}
