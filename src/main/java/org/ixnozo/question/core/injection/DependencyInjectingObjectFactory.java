/*
 * A small type-keyed container. Each registration stores an ObjectSource under its key type;
 * getObject looks that source up and casts its object; a source calls back into injectDependencies
 * the first time it hands its object out. Injection resolves each field through getObject again,
 * which is synchronized and re-entrant on the same thread, so a whole chain of dependencies is
 * built inside one outer call.
 */
package org.ixnozo.question.core.injection;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.ixnozo.question.exception.ApplicationException;

/**
 * Hands out the objects registered by type. Every object it hands out gets its {@link Dependency}
 * fields, its own and inherited ones, set from the registrations by the field's type. A singleton
 * is known before its fields are filled, so objects may depend on each other.
 */
public class DependencyInjectingObjectFactory {

    /**
     * Keyed by the registered type, not by the implementation class; registering the same type a
     * second time replaces the earlier source.
     */
    private final Map<Class<?>, ObjectSource<?>> sources = new HashMap<Class<?>, ObjectSource<?>>();

    public <T> void registerImplementationObject(Class<T> type, final T object) {
        sources.put(type, new ObjectSource<T>(this) {
            private boolean injected;

            @Override
            T getObject() {
                if (!injected) {
                    // The flag is set before injecting, so a cycle that comes back to this object
                    // gets it as it is instead of recursing without end.
                    injected = true;
                    dependencyInjectingObjectFactory.injectDependencies(object);
                }
                return object;
            }
        });
    }

    public <T> void registerSingletonImplementationClass(Class<T> type, final Class<? extends T> implementationClass) {
        sources.put(type, new ObjectSource<T>(this) {
            private T instance;

            @Override
            T getObject() {
                if (instance == null) {
                    try {
                        // Needs an accessible no-argument constructor. Any reflective failure,
                        // including an exception thrown by the constructor itself, becomes an
                        // ApplicationException that names the class.
                        instance = implementationClass.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new ApplicationException("cannot create " + implementationClass.getName(), e);
                    }
                    // instance is assigned before its fields are filled, so a dependency that
                    // refers back here gets this same object and not a second one.
                    dependencyInjectingObjectFactory.injectDependencies(instance);
                }
                return instance;
            }
        });
    }

    public synchronized <T> T getObject(Class<T> type) {
        ObjectSource<?> source = sources.get(type);
        if (source == null) {
            throw new ApplicationException("nothing is registered for " + type.getName());
        }
        // type.cast checks the stored object against the requested key, which the wildcard map
        // cannot do.
        return type.cast(source.getObject());
    }

    private void injectDependencies(Object object) {
        // Walks up the class chain to Object, so @Dependency fields declared in superclasses are
        // filled as well.
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Dependency.class)) {
                    try {
                        // Needed for private fields, which is how @Dependency fields are normally
                        // declared.
                        field.setAccessible(true);
                        // The field's declared type is the lookup key and must match a registered
                        // type exactly; a supertype or interface that was not itself registered
                        // throws here.
                        field.set(object, getObject(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new ApplicationException("cannot set " + field, e);
                    }
                }
            }
        }
    }
}
