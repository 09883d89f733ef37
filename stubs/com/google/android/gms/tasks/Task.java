// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): the
// Play services stand-ins in this folder tree answer with it.
package com.google.android.gms.tasks;

// A task that has succeeded: a success listener added is called at once with the result, and a
// failure listener never.
public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
