/*
 * Serves as the InvocationHandler behind dynamic proxies that stand in for the consent SDK's
 * listener interfaces. invoke picks a handler by the called method's name. Each handler checks its
 * arguments, turns any FormError into a ResultCode through the nested FormError wrapper, and
 * reports it to the single IOnCompleteListener given at construction. Any exception while handling
 * a callback is logged and reported as Unknown. The handlers return null, which a proxy call to a
 * void method ignores.
 */
package com.bradero.ghsdk.reflection.ump;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UMPIntfImpl implements InvocationHandler {
    private final IOnCompleteListener _onCompleteListener;

    private final static String _tag = "ump-intf-impl";

    // region UMPIntfImpl interfaces and classes

    /**
     * Callback for when a ConsentInformation method invocation completes
     */
    public interface IOnCompleteListener {
        /**
         * Each handled callback ends in a call here; arguments that fail validation produce
         * Unknown rather than an exception to the SDK.
         */
        void onCompleted(Types.ResultCode resultCode);
    }

    /**
     * A class to handle FormError
     */
    private static class FormError {
        private final int _code;
        private final String _message;

        /**
         * Reads the code and message from the SDK FormError object through reflection; the int
         * cast unboxes the Integer returned by invoke.
         */
        FormError(Object formError) throws ReflException, InvocationTargetException, IllegalAccessException {
            Class<?> clsFormError = Refl.getClass("com.google.android.ump.FormError");

            // get code
            Method mGetErrorCode = Refl.getMethod(clsFormError, "getErrorCode");

            _code = (int) mGetErrorCode.invoke(formError);

            // get message
            Method mGetMessage = Refl.getMethod(clsFormError, "getMessage");
            _message = (String) mGetMessage.invoke(formError);
        }

        @Override
        public String toString() {
            return "code: '" + _code + "', message: '" + _message + "'";
        }

        /**
         * Only code 2 becomes NetworkError; 0, 1 and any other code, such as 5, give
         * ConsentDialogError.
         */
        public Types.ResultCode toResultCode() {
            switch (_code) {
                case 2:
                    return Types.ResultCode.NetworkError;
                case 0:
                case 1:
                default:
                    return Types.ResultCode.ConsentDialogError;
            }
        }
    }
    // endregion

    public UMPIntfImpl(IOnCompleteListener onCompleteListener) {
        _onCompleteListener = onCompleteListener;
    }

    /**
     * Implements the invocation handler for the proxy instance.
     *
     * @param proxy  The proxy instance
     * @param method The method to be invoked
     * @param args   The arguments for the method to be invoked
     * @return The result of the method invocation
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        Logger.debug(_tag, "invoke: dispatching " + methodName);

        // A proxy implementing both update listeners reaches the first two cases, and a
        // dismissal-listener proxy reaches the third.
        switch (methodName) {
            case "onConsentInfoUpdateSuccess":
                return invokeOnConsentInfoUpdateSuccess(args);
            case "onConsentInfoUpdateFailure":
                return invokeOnConsentInfoUpdateFailure(args);
            case "onConsentFormDismissed":
                return invokeOnConsentFormDismissed(args);
        }

        // Other calls, such as equals, hashCode or toString on the proxy, are forwarded so that
        // the proxy still behaves as an ordinary object.
        return Refl.invokeObjectMethod(proxy, method, args);
    }

    // region From callbacks
    // ConsentInformation.OnConsentInfoUpdateSuccessListener

    private Object invokeOnConsentInfoUpdateSuccess(Object[] args) {
        Logger.debug(_tag, "invokeOnConsentInfoUpdateSuccess: called");
        try {
            // a little validation
            if (args != null) {
                String message = "unexpected arguments";
                Logger.error(_tag, "invokeOnConsentInfoUpdateSuccess: " + message);
                throw new ReflException(message);
            }

            _onCompleteListener.onCompleted(Types.ResultCode.Success);
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnConsentInfoUpdateSuccess: exception caught");
            Refl.LogException(e);
            // Also reached when the listener itself throws, so in that case the listener is called
            // a second time, with Unknown.
            _onCompleteListener.onCompleted(Types.ResultCode.Unknown);
        }
        return null;
    }


    // ConsentInformation.OnConsentInfoUpdateFailureListener

    private Object invokeOnConsentInfoUpdateFailure(Object[] args) {
        Logger.debug(_tag, "invokeOnConsentInfoUpdateFailure: called");
        try {
            // a little validation
            Class<?> clsFormError = Refl.getClass("com.google.android.ump.FormError");
            // A failure must carry exactly one FormError, and its code decides between
            // NetworkError and ConsentDialogError.
            if (args == null || args.length != 1 || !clsFormError.isInstance(args[0])) {
                String message = "unexpected arguments";
                Logger.error(_tag, "invokeOnConsentInfoUpdateFailure: " + message);
                throw new ReflException(message);
            }

            // invoke
            FormError formError = new FormError(args[0]);
            Logger.error(_tag, "invokeOnConsentInfoUpdateFailure: " + formError);
            _onCompleteListener.onCompleted(formError.toResultCode());
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnConsentInfoUpdateFailure: exception caught");
            Refl.LogException(e);
            _onCompleteListener.onCompleted(Types.ResultCode.Unknown);
        }
        return null;
    }


    // ConsentForm.OnConsentFormDismissedListener

    private Object invokeOnConsentFormDismissed(Object[] args) {
        Logger.debug(_tag, "invokeOnConsentFormDismissed: called");
        try {
            // a little validation
            Class<?> clsFormError = Refl.getClass("com.google.android.ump.FormError");
            // Unlike the failure callback, a null argument is allowed here and means the form
            // closed with no error.
            if (args == null || args.length != 1 || (args[0] != null && !clsFormError.isInstance(args[0]))) {
                String message = "unexpected arguments";
                Logger.error(_tag, "invokeOnConsentFormDismissed: " + message);
                throw new ReflException(message);
            }

            // invoke
            if (args[0] != null) {
                FormError formError = new FormError(args[0]);
                Logger.error(_tag, "invokeOnConsentFormDismissed: " + formError);
                _onCompleteListener.onCompleted(formError.toResultCode());
            } else {
                // A null error is reported as Success.
                _onCompleteListener.onCompleted(Types.ResultCode.Success);
            }
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnConsentFormDismissed: exception caught");
            Refl.LogException(e);
            _onCompleteListener.onCompleted(Types.ResultCode.Unknown);
        }
        return null;
    }
    // endregion
}
