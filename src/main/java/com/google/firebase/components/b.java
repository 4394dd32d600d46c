package com.google.firebase.components;

/**
 * Every create call returns the instance given at construction, after Component.access$7000
 * receives it and the container.
 */
public final class b implements ComponentFactory {
    public final Object a;

    public b(Object a) {
        this.a = a;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        Component.access$7000(this.a, componentContainer);
        return this.a;
    }
}
