// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): not served
// on Maven Central; the Play services stand-ins in this folder tree answer with it.
package com.google.android.gms.tasks;

// A completed task: a listener added is called at once with the result, or with the failure.
public class Task<T> {

    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
