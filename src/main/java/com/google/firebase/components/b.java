package com.google.firebase.components;

/**
 * Every create call returns the instance given at construction (the factory of Component.of).
 * The synthetic accessor call the decompiler left (Component.access$7000) has no source form and
 * is dropped.
 */
public final class b implements ComponentFactory {
    public final Object a;

    public b(Object a) {
        this.a = a;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return this.a;
    }
}
