/*
 * Fallback object encoder that rejects every value: encode ignores its second argument and throws
 * EncodingException naming the canonical class name of the first, and the static field a holds the
 * one shared instance.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class a implements ObjectEncoder {
    public static final a a = new a();

    private a() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // The default encoder of JsonDataEncoderBuilder: a type with no registered encoder.
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }
}
