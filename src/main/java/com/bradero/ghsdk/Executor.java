package com.bradero.ghsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The "Executor" class allows to enqueue subscribers with an associated ID and call them in the
 * main thread.
 */
public class Executor {
    private static final String _tag = "executor-java";
    private Handler _handler = null;

    public Executor() {
        _handler = new Handler(Looper.getMainLooper());
    }

    private static Executor _jniCreate() {
        Logger.debug(_tag, "_jniCreate: called");
        return new Executor();
    }

    private void _jniEnqueue(long callback, long callbackData, long id) {
        Logger.debug(_tag, "_jniEnqueue: called (id = " + id + ")");
        enqueue(
            new Types.JNIListener(callback, callbackData, Types.JNIEventType.E_Enqueued), id);
    }

    /**
     * Enqueues a subscriber with the given ID. The subscriber will be called with a "success"
     * result code and the ID as soon as possible in the main thread. If the subscriber is null,
     * the event is discarded.
     *
     * @param listener The subscriber.
     * @param id The ID.
     */
    public void enqueue(Types.IListener listener, long id) {
        Logger.debug(_tag, "enqueue: called (id = " + id + ")");
        if (listener == null) {
            return;
        }
        _handler.post(() -> {
            Logger.debug(_tag, "enqueue:^: main thread (id = " + id + ")");
            try {
                listener.onCompleted(Types.ResultCode.Success, String.valueOf(id));
            } catch (Exception e) {
                Logger.error(_tag, "enqueue:^: exception caught (id = " + id + ")");
                Logger.error(_tag, e);
            }
        });
    }
}
