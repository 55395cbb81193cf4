// Stand-in for Play services' Task: a finished task that hands its result to a listener on the activity's thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * The listener is not dropped when the activity stops.
     */
    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
