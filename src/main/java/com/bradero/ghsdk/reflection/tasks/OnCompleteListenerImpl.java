package com.bradero.ghsdk.reflection.tasks;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * A proxy implementation of the {@code com.google.android.gms.tasks.OnCompleteListener} interface.<br>
 * <br>
 * Instances of this class can be used to get the outcome of a {@code com.google.android.gms.tasks.Task} as soon as it completes.
 */
public class OnCompleteListenerImpl implements InvocationHandler {

    private static final String _tag = "on-complete-listener-impl";

    private final IOnCompleteListener _onCompleteListener;

    public OnCompleteListenerImpl(IOnCompleteListener onCompleteListener) {

        _onCompleteListener = onCompleteListener;
    }

    /**
     * Only onComplete is handled. Its void return means the proxy yields null.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        final String method_name = method.getName();
        Logger.debug(_tag, "invoke: " + "dispatching " + method_name);
        if (method_name.equals("onComplete"))
            return invokeOnComplete(args);

        // Call inherited methods of the proxy itself from java.lang.Object.
        return Refl.invokeObjectMethod(proxy, method, args);
    }

    /**
     * Calls {@code task.isSuccessful(); task.getResult(); task.getException();} on the task passed as {@code args[0]} and signals the outcome to {@link #_onCompleteListener _onCompleteListener}.<br>
     * <br>
     * On success the listener receives the task result; on failure it receives the task exception, or the exception caught while inspecting the task.
     */
    private Object invokeOnComplete(Object[] args) {

        Logger.debug(_tag, "invokeOnComplete: " + "called");
        try {
            final Class<?> clsTask = Refl.getClass("com.google.android.gms.tasks.Task");
            // Bad arguments are thrown rather than returned, so the catch below reports them to
            // the listener as a failure.
            if (args == null || args.length != 1 || !clsTask.isInstance(args[0])) {
                final String message = "unexpected arguments";
                Logger.error(_tag, "invokeOnComplete: " + message);
                throw new ReflException(message);
            }
            final Object task = args[0];
            // Check if the task was successful or not.
            final Method mIsSuccessful = Refl.getMethod(clsTask, "isSuccessful");
            final Object rawIsSuccessful = mIsSuccessful.invoke(task);
            // instanceof also rejects a null return, so the unboxing below cannot throw a
            // NullPointerException.
            if (!(rawIsSuccessful instanceof Boolean)) {
                final String message = "task.isSuccessful() returned null or a non-Boolean instance";
                Logger.error(_tag, "invokeOnComplete: " + message);
                throw new ReflException(message);
            }
            final boolean isSuccessful = (Boolean) rawIsSuccessful;
            if (isSuccessful) {
                // Get the result of the successful task.
                final Method mGetResult = Refl.getMethod(clsTask, "getResult");
                final Object result = mGetResult.invoke(task);
                // Goes through the wrapper so that an exception from the listener cannot reach the
                // catch below and trigger a second onComplete call.
                safelyInvokeOnCompleteListener(true, result, null);
            } else {
                // Get the exception that occurred while executing the task.
                final Method mGetException = Refl.getMethod(clsTask, "getException");
                // A value that is not an Exception makes this cast throw ClassCastException, which
                // the catch reports as the failure. A null exception is passed on as null.
                final Exception e = (Exception) mGetException.invoke(task);
                safelyInvokeOnCompleteListener(false, null, e);
            }
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnComplete: " + "exception caught");
            Refl.LogException(e);
            // Only failures while inspecting the task get here, because listener exceptions are
            // caught inside the wrapper. Each task therefore produces one onComplete call.
            safelyInvokeOnCompleteListener(false, null, e);
        }
        return null;
    }

    /**
     * Calls {@code IOnCompleteListener#onComplete(boolean, Object, Exception)} and logs an error message if it throws an exception.<p>
     * This ensures that any exception it may throw is caught, and prevents exceptions in the caller from being treated as exceptions in this function and being logged in the following {@code catch} blocks in {@link #invokeOnComplete(Object[]) invokeOnComplete}.
     */
    private <T> void safelyInvokeOnCompleteListener(boolean isSuccessful, T result, Exception e) {

        // Only Exception is caught. An Error thrown by the listener still propagates.
        try {
            _onCompleteListener.onComplete(isSuccessful, result,e);
        } catch (Exception ex) {
            Logger.error(_tag, "safelyInvokeOnCompleteListener: " + "exception caught");
            Refl.LogException(ex);
        }
    }
}
