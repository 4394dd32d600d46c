package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class a implements ObjectEncoder {
    /**
     * Shared single instance; the private constructor keeps any other instance from being made.
     */
    public static final a a = new a();

    private a() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        JsonDataEncoderBuilder.access$6300(obj, (ObjectEncoderContext) obj2);
        throw null;
    }
}
