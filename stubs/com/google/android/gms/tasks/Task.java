package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Play services' Task here (see README): a finished result or failure that it hands
 * to its listeners later, on the main looper.
 */
public final class Task<T> {
    private final T result;
    private final Exception failure;

    /**
     * The result or failure is fixed when the Task is built; Play services' Task is abstract and
     * completes later.
     */
    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(failure));
        return this;
    }

    public interface OnSuccessListener<T> { void onSuccess(T result); }

    public interface OnFailureListener { void onFailure(Exception failure); }
}
