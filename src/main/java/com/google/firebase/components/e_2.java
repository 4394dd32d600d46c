package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Every get call returns the wrapped registrar (the provider of
 * ComponentRuntime.Builder.addComponentRegistrar, a class the served firebase-components 16.0.0
 * does not have, so its synthetic accessor call is dropped).
 */
public final class e_2 implements Provider {
    public final ComponentRegistrar a;

    public e_2(ComponentRegistrar componentRegistrar) {
        this.a = componentRegistrar;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        return this.a;
    }
}
