/*
 * Static helpers that look up classes and methods by name through Java reflection, log each lookup
 * and wrap lookup failures in ReflException. It also gives proxy InvocationHandlers default
 * answers for Object methods, and can write a static field whatever its access modifier. The
 * package constants are base names that callers join with class names to load Google Mobile Ads,
 * Firebase Remote Config, tasks, UMP and bridge classes by string.
 */
package com.bradero.ghsdk.reflection;

import com.bradero.ghsdk.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Refl {
    private static final String _tag = "refl";

    public static final String ADS_PKG = "com.google.android.gms.ads";
    public static final String INIT_PKG = ADS_PKG + ".initialization";
    public static final String INTERSTITIAL_PKG = ADS_PKG + ".interstitial";
    public static final String REWARDED_PKG = ADS_PKG + ".rewarded";
    public static final String RC_PKG = "com.google.firebase.remoteconfig";
    public static final String BRIDGE_PKG = "com.bradero.ghsdk.bridge";
    public static final String TASKS_PKG = "com.google.android.gms.tasks";
    public static final String UMP_PKG = "com.google.android.ump";

    /**
     * Default handling for Object methods that reach a proxy's handler. equals compares identity
     * and hashCode returns the identity hash, so the two agree. Any other method is logged as
     * unhandled and yields null.
     */
    static public Object invokeObjectMethod(Object p, Method m, Object[] args) {
        String methodName = m.getName();

        switch (methodName) {
            case "equals":
                // A malformed equals call logs a fatal entry and answers false rather than
                // throwing.
                if (args == null || args.length != 1) {
                    Logger.fatal(_tag, "invokeObjectMethod: equals called with unexpected arguments");
                    return false;
                }

                return p == args[0];

            case "hashCode":
                return System.identityHashCode(p);

            case "toString":
                // p.hashCode() on a proxy goes back through its handler, and for
                // AdLoadCBDispatcherImpl that ends in the hashCode case above, so the hex suffix
                // is the identity hash.
                return p.getClass().getName() + "@" + Integer.toHexString(p.hashCode());

            default:
                String simpleCBName = m.getDeclaringClass().getSimpleName();
                Logger.warn(_tag, String.format("invokeObjectMethod: '%s.%s()' invocation not handled", simpleCBName, methodName));
                return null;
        }
    }

    static public void LogException(Exception ex) {
        Logger.error(_tag, ex);
    }

    /**
     * Any Exception from Class.forName, such as ClassNotFoundException, becomes a ReflException,
     * while Errors like linkage failures are not caught and propagate.
     */
    public static Class<?> getClass(String className) throws ReflException {
        try {
            Logger.debug(_tag, String.format("Getting class '%s'", className));
            return Class.forName(className);
        } catch (Exception ex) {
            throw new ReflException(ex);
        }
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, and the parameter types
     * must match the declared ones exactly.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?>... methodParameterTypes)
            throws ReflException {
        try {
            Logger.debug(_tag, String.format("Getting method '%s.%s()'", cls.getSimpleName(), methodName));
            return cls.getMethod(methodName, methodParameterTypes);
        } catch (Exception ex) {
            throw new ReflException(ex);
        }
    }

    /**
     * Turns a lookup failure into null, so callers can probe for an optional method with a null
     * check instead of a try block.
     */
    public static Method tryGetMethod(Class<?> cls, String methodName, Class<?>... methodParameterTypes) {
        try {
            return getMethod(cls, methodName, methodParameterTypes);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void checkIsInstance(Object obj, Class<?> cls) throws ReflException {
        // A null object only logs a warning and does not throw, so callers still have to handle
        // null themselves.
        if (obj == null) {
            Logger.warn(_tag, "checkIsInstance: is null");
        } else if (!cls.isInstance(obj)) {
            String errstr = String.format("is not an instance of '%s' class", cls.getName());
            Logger.error(_tag, "checkIsInstance: " + errstr);
            throw new ReflException(errstr);
        } else {
            Logger.debug(_tag, String.format("checkIsInstance: is an instance of '%s' class", cls.getName()));
        }
    }

    /**
     * getDeclaredField sees only fields declared on cls itself, not inherited ones. Field.set with
     * a null target works only for static fields, and an instance field would raise
     * NullPointerException, which is outside the catch list.
     */
    public static void setValueForPrivateStaticField(Class<?> cls, String fieldName, Object value) throws ReflException {
        try {
            Field field = cls.getDeclaredField(fieldName);
            boolean isAccessible = field.isAccessible();
            field.setAccessible(true);
            field.set(null, value);  // null since we want to set a static member.
            // Restores the earlier accessibility flag so the field is left as it was found.
            field.setAccessible(isAccessible);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ReflException(e);
        }
    }
}
