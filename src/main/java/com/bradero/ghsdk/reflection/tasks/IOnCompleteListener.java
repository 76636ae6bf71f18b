package com.bradero.ghsdk.reflection.tasks;

/**
 * The outcome of a Task: its result on success, its exception on failure.
 */
public interface IOnCompleteListener {
    void onComplete(boolean isSuccessful, Object result, Exception e);
}
