// Stand-in for Play Core's Task (Play Core is not served by Maven Central): a task that is already
// complete, so a listener added to it is called at once.
package com.google.android.play.core.tasks;

public final class Task<ResultT> {
    private final ResultT result;

    private Task(ResultT result) {
        this.result = result;
    }

    public static <ResultT> Task<ResultT> completed(ResultT result) {
        return new Task<>(result);
    }

    /**
     * This is always true here, whereas a Play Core task can fail or still be pending.
     */
    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
