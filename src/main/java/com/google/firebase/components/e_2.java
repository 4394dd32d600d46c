package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Every get call returns the wrapped registrar, after passing it to
 * ComponentRuntime.Builder.access$6300.
 */
public final class e_2 implements Provider {
    public final ComponentRegistrar a;

    public e_2(ComponentRegistrar componentRegistrar) {
        this.a = componentRegistrar;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        ComponentRuntime.Builder.access$6300(this.a);
        return this.a;
    }
}
