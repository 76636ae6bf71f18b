/*
 * Looks up a method declared on a class, or on an object's own class, by name and parameter count,
 * makes it accessible and invokes it. When the target is a Class, it is invoked as a static
 * method. The result is cast to whatever type the caller expects.
 */
package com.bradero.ghsdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a Java method as the native library does, private or not, by name and argument count.
 */
public class Jni {
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        // Inherited methods are not searched, and among overloads with the same arity the first
        // one in reflection order wins.
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return (T) method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }
}
