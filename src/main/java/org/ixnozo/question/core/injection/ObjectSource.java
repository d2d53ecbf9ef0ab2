/*
 * Package-private abstract supplier of T values that keeps the DependencyInjectingObjectFactory it
 * was built with; each subclass decides how getObject produces an instance.
 */
package org.ixnozo.question.core.injection;

abstract class ObjectSource<T> {
    DependencyInjectingObjectFactory dependencyInjectingObjectFactory;

    ObjectSource(DependencyInjectingObjectFactory dependencyInjectingObjectFactory) {
        this.dependencyInjectingObjectFactory = dependencyInjectingObjectFactory;
    }

    abstract T getObject();
}
