// Stand-in for Play services' Task (com.google.android.gms.tasks; play-services-tasks is not among
// the dependencies): the outcome of an asynchronous call. The stand-ins that return one finish their
// work first, so a Task here is always complete and a listener added to it runs at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isCanceled() {
        return false;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        // Throws a plain RuntimeException here, while Play services throws
        // RuntimeExecutionException.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Called here on the calling thread, while Play services schedules the listener on the
        // main thread.
        listener.onComplete(this);
        return this;
    }
}
