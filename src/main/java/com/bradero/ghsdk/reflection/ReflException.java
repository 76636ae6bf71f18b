/*
 * Checked exception for reflection failures, built from a message or a cause.
 */
package com.bradero.ghsdk.reflection;

public class ReflException extends Exception {
    public ReflException(String s) {
        super(s);
    }
    public ReflException(Throwable cause) {
        super(cause);
    }
}
